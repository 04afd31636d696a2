/*
 * Holds two static arrays of attribute ids; the second begins with the platform layout_gravity
 * attribute.
 */
package ui;

public abstract class StyleIds {
  public static final int[] attrIds =
      new int[] {
        2130903743, 2130904212,
      };

  public static final int[] styleAttrIds =
      new int[] {
        android.R.attr.layout_gravity,
        2130903758,
        2130903759,
        2130903760,
        2130903809,
        2130903819,
        2130903820,
      };
}
