/*
 * Runnable that copies one support contact value through the host's copyToClipboard. Kind 0 copies
 * the qq field and any other kind copies the email field, each paired with its own message
 * resource id.
 */
package app.camera;

public final class DialogTask implements Runnable {

  public final int kind;

  public final SupportSceneView dialogHost;

  public final SupportContact info;

  public DialogTask(SupportSceneView dialogHost, SupportContact info, int kind) {
    this.kind = kind;
    this.dialogHost = dialogHost;
    this.info = info;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        final SupportSceneView qqHost = this.dialogHost;
        String qq = info.qq;
        int qqMessage = 2131690863;
        qqHost.copyToClipboard(qqMessage, qq);
        return;
      default:
        final SupportSceneView emailHost = this.dialogHost;
        String email = info.email;
        int emailMessage = 2131690859;
        emailHost.copyToClipboard(emailMessage, email);
        return;
    }
  }
}
