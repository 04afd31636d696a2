package app.editor;

/**
 * Why an output export failed, as the output screen reports it: category 1 is a result too large
 * (detail holds its size, such as "4000×3000"), 2 a cancelled export and 3 any other failure.
 */
public final class OutputFailure {
    public final int category;
    public final int code;
    public final String detail;

    public OutputFailure(int category, int code, String detail) {
        this.category = category;
        this.code = code;
        this.detail = detail;
    }
}
