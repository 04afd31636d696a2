/*
 * Callbacks for applying, dismissing and choosing an item by its string value.
 */
package app.editor;

public interface StudioActions {
  void onApply();
  void onDismiss();
  void onItemSelected(String value);
}
