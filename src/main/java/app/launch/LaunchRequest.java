package app.launch;

/**
 * A small result: a value and the kind of result it is. Kind 5 is a workflow transition
 * (status 1 applied, 2 rejected terminal, 3 rejected event, 4 rejected guard, 5 action failed);
 * kind 6 is the number of items a library backup saved.
 */
public final class LaunchRequest {
    public final int status;
    public final int kind;
    public final byte flags;

    public LaunchRequest(int status, int kind, byte flags) {
        this.status = status;
        this.kind = kind;
        this.flags = flags;
    }
}
