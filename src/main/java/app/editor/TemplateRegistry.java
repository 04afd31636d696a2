/*
 * Keeps a process-wide template list that reloadTemplates replaces wholesale from JSON. It offers
 * lookup by id or by count, and turns an aspect ratio string into pixel dimensions.
 */
package app.editor;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class TemplateRegistry {
  public final static String[] ASPECT_RATIOS = new String[]{"3:4", "1:1", "9:16", "2:3", "1:2", "4:3", "3:2", "16:9"};

  public static final ArrayList templates = new ArrayList();

  /**
   * Scales the longer side to 2400, e.g. "3:4" gives scale 600 and 1800x2400, and "16:9" gives 150
   * and 2400x1350. A string without ':' throws.
   */
  public static int[] ratioToSize(String ratio) {
    String[] parts = ratio.split(":");
    double w = Double.parseDouble(parts[0]), h = Double.parseDouble(parts[1]);
    double scale = 2400.0 / Math.max(w, h);
    return new int[]{(int) Math.round(w * scale), (int) Math.round(h * scale)};
  }

  public static LayoutTemplate findTemplate(String id) {
    Iterator i = templates.iterator();
    while (i.hasNext()) {
      LayoutTemplate t = (LayoutTemplate) i.next();
      // Returns the first template in list order with a matching id, or null if none matches.
      if (t.layoutId.equals(id)) return t;
    }
    return null;
  }

  public static synchronized void reloadTemplates(String json) {
    // The list is cleared before parsing, so a failure during parsing leaves it empty or partly
    // filled.
    templates.clear();
    Iterator items = w0.a_2.q(json).h().r("templates").a.iterator();
    while (items.hasNext()) {
      I1.q_2 o = (I1.q_2) items.next();
      templates.add(new LayoutTemplate(o.h()));
    }
  }

  /**
   * Returns a new list of templates whose count equals the argument, in stored order.
   */
  public static java.util.ArrayList templatesOfKind(int count) {
    java.util.ArrayList result = new java.util.ArrayList();
    Iterator iter = templates.iterator();
    while (iter.hasNext()) {
      LayoutTemplate t = (LayoutTemplate) iter.next();
      if (t.count == count) result.add(t);
    }
    return result;
  }
}
