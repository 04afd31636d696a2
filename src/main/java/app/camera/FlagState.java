package app.camera;

/**
 * Plain mutable holder: all flags start false and count starts at 0.
 */
public final class FlagState {

  public boolean flagOne;

  public boolean flagTwo;

  public boolean flagThree;

  public boolean flagFour;

  public boolean flagFive;

  public int count;

  /** Why something is unavailable (a reason key), or null. */
  public String reason;

  public boolean available;

  public FlagState() {}

  public FlagState(String reason, boolean available) {
    this.reason = reason;
    this.available = available;
  }
}
