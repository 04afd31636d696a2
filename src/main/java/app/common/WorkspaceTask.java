package app.common;

/** Three views built together, such as a slider row: primary, secondary and tertiary. */
public final class WorkspaceTask {
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    /** Which of the three are set, one bit each. */
    public final int flags;

    public WorkspaceTask(Object primary, Object secondary, Object tertiary, int flags) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.flags = flags;
    }
}
