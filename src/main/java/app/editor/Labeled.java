package app.editor;

/**
 * Lets implementing types return a label string through getLabel.
 */
public interface Labeled {
    String getLabel();
}
