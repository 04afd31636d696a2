package app.camera;

public final class TaggedValue {
  public TaggedValue(int i, String str) {
    super();
      this.code = i;
      this.label = str;
  }
  public final int code;
  public final String label;
}
