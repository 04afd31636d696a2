// What Material's BottomSheetBehavior.setWindowInsetsListener captures for its window-insets listener
// (the sheet's behavior and whether it takes the mandatory gesture insets), which
// app.camera.filter.ImageFilterHandler.onApplyWindowInsets, a copy of that listener, reads as its payload.
package sheet;

public final class SheetInsetsConfig {
    public final Object behavior;
    public final boolean gestureInsets;

    public SheetInsetsConfig(Object behavior, boolean gestureInsets) {
        this.behavior = behavior;
        this.gestureInsets = gestureInsets;
    }
}
