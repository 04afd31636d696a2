/*
 * Gates a prompt on public flags, a show count and a ten-minute cooldown, all read under the
 * object lock.
 */
package app.camera;

public final class PromptThrottle {
  private static final int VISIBLE_RUNS = 2;
  private static final long COOLDOWN_MS = 10L * 60L * 1000L;

  public boolean enabled;
  public boolean dismissed;
  public boolean eligible;
  public int shownCount;
  public long lastShownMillis;

  public synchronized boolean canShow(long now) {
    if (!enabled || shownCount < VISIBLE_RUNS || !eligible || dismissed) return false;
    // A lastShownMillis of zero means the prompt was never shown, so no cooldown applies.
    return lastShownMillis == 0L || now - lastShownMillis >= COOLDOWN_MS;
  }
}
