package app.camera;

import java.util.ArrayList;
import java.util.List;

import util.ListUtil;

/**
 * Every field is set once in the constructor. choices is whatever ListUtil.copyList returns for
 * the given list.
 */
public final class ChoiceOption {
    public final List choices;
    public final String key;
    public final boolean optional;
    public final String summary;
    public final String title;

    public ChoiceOption(String str, String str2, String str3, boolean z, ArrayList arrayList) {
        this.key = str;
        this.title = str2;
        this.summary = str3;
        this.optional = z;
        this.choices = ListUtil.copyList(arrayList);
    }
}
