package launch;

/** How many photos a picker launch asks for: at least minimum and at most maximum. */
public final class LaunchRequest {
    public final int minimum;
    public final int maximum;

    public LaunchRequest(int minimum, int maximum) {
        if (minimum < 1 || maximum < minimum) {
            throw new IllegalArgumentException("photo count range is invalid");
        }
        this.minimum = minimum;
        this.maximum = maximum;
    }
}
