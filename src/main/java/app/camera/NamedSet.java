/*
 * Pairs a name with a read-only view of an insertion-ordered set; the caller's set still backs
 * that view.
 */
package app.camera;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class NamedSet {
  public final String name;
  public final Set values;

  public NamedSet(String displayName, LinkedHashSet elements) {
    super();
    this.name = displayName;
    this.values = Collections.unmodifiableSet(elements);
  }
}
