package app.camera;

import java.io.IOException;

/** Billing failure reported by the server. */
public final class BillingServerException extends IOException {
  /** Status code reported by the server. */
  public final int code;
  /** Error detail reported by the server. */
  public final String detail;
  /**
   * The message is always the fixed text; code and detail keep the server's values.
   */
  public BillingServerException(int code, String detail) {
    super("billing_server_error");
    this.code = code;
    this.detail = detail;
  }
}
