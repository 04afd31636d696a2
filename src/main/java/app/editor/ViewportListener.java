/*
 * A single class that serves as several PhotoEditorView callbacks, with kind choosing what each
 * call does. Numeric changes are forwarded to owner.listener.onParamSet under a parameter name
 * chosen by kind, and are skipped when there is no listener. String callbacks either report a
 * removal or switch the owner's correction parameter and refresh its controls. iconFor returns the
 * owner's parameter title.
 */
package app.editor;

public final class ViewportListener implements ValueChangeListener, ValueCallback, StyleListener, IconResolver {
  public final int kind;
  public final PhotoEditorView owner;

  public ViewportListener(PhotoEditorView owner, int kind) { this.kind = kind; this.owner = owner; }

  @Override
  public void onValueChanged(double value, boolean committed) {
    switch (kind) {
      // Kind 0 reports the stored correctionParameter, while kind 5 asks currentParameter() at
      // call time.
      case 0:
        if (owner.listener != null)
          owner.listener.onParamSet(owner.correctionParameter, value, committed);
        break;
      case 5:
        if (owner.listener != null)
          owner.listener.onParamSet(owner.currentParameter(), value, committed);
        break;
      case 6:
        if (owner.listener != null) owner.listener.onParamSet("straighten", value, committed);
        break;
      case 7:
        if (owner.listener != null) owner.listener.onParamSet("zoom", value, committed);
        break;
      // Any kind without its own case, including 1 and 9, reports as "straighten".
      default:
        if (owner.listener != null) owner.listener.onParamSet("straighten", value, committed);
        break;
    }
  }

  @Override
  public String iconFor(String name) {
    return owner.parameterTitle(name);
  }

  @Override
  public void onValueChanged(String value) {
    switch (kind) {
      case 1:
        if (owner.listener != null) owner.listener.onRemoved(value);
        break;
      case 9:
        if (owner.listener != null) owner.listener.onRemoved(value);
        break;
      // The field is set before updateControls and invalidate, so both the controls and the redraw
      // use the new parameter.
      default:
        owner.correctionParameter = value;
        owner.updateControls();
        owner.invalidate();
        break;
    }
  }
}
