/*
 * Holds three lists, each taken from its argument through ExportUtils.ListUtil.copyList, under the
 * names primary, secondary and tertiary.
 */
package app.camera;

import java.util.List;

@SuppressWarnings({"rawtypes","unchecked"})
public final class TripleList {
    public final List primary;
    public final List secondary;
    public final List tertiary;

    public TripleList(List primaryList, List secondaryList, List tertiaryList) {
        primary = ExportUtils.ListUtil.copyList(primaryList);
        secondary = ExportUtils.ListUtil.copyList(secondaryList);
        tertiary = ExportUtils.ListUtil.copyList(tertiaryList);
    }
}
