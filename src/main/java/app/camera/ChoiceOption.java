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

    public ChoiceOption(String str, String str2, String str3, boolean z, ArrayList arrayList) {
        this.key = str;
        this.title = str2;
        this.iconPath = str3;
        this.official = z;
        this.platforms = ListUtil.copyList(arrayList);
    }
}
