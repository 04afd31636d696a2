/*
 * Declares two no-argument callbacks that a picker can invoke, one primary and one secondary.
 */
package app.camera;

public interface PickerCallback {
	void onPrimaryAction();

	void onSecondaryAction();
}
