package app.camera;

import java.util.ArrayList;
import java.util.List;

import util.ListUtil;

/**
 * Every field is set once in the constructor. platforms is whatever ListUtil.copyList returns for
 * the given list.
 */
public final class ChoiceOption {
    public final List platforms;
    public final String key;
    public final boolean official;
    public final String iconPath;
    public final String title;

    public ChoiceOption(String key, String title, String iconPath, boolean official, ArrayList arrayList) {
        this.key = key;
        this.title = title;
        this.iconPath = iconPath;
        this.official = official;
        this.platforms = ListUtil.copyList(arrayList);
    }
}
