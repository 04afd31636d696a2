/*
 * Receives back presses and the index of a selected item.
 */
package app.editor;

public interface BottomMenuCallback {
  void onBack();

  void onItemSelected(int index);
}
