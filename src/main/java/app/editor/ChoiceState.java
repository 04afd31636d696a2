/*
 * Holds mutable state for one editor choice; selectOption reconciles it with the effect ids
 * BrushEffects lists.
 */
package app.editor;

public final class ChoiceState {
    public String selectedOption;
    public boolean dirty;
    public int selectedIndex;
    public double startValue;
    public double endValue;
    public int mode;
    public boolean locked;

    public void selectOption(String option) {
        // Keeps the current option if it names any listed effect; otherwise takes the first listed
        // one and resets the index to 0, and throws if none are listed.
        int[] targetValues = BrushEffects.effectIdsFor(option);
        for (int idx : targetValues) {
            if (BrushEffects.effectNames[idx].equals(this.selectedOption)) {
                return;
            }
        }
        int[] fallbackValues = BrushEffects.effectIdsFor(option);
        int fallbackIdx = fallbackValues[0];
        this.selectedOption = BrushEffects.effectNames[fallbackIdx];
        this.selectedIndex = 0;
    }
}
