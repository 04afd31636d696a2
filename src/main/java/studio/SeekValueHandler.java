package studio;

/** Receives a seek bar position (0 to the bar's maximum). */
public interface SeekValueHandler {
    void accept(int progress);
}
