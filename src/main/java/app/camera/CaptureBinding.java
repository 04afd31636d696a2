/*
 * Groups a lens resource, a GPU texture and an enabled flag into one value whose fields are set
 * only at construction.
 */
package app.camera;

public final class CaptureBinding {
   public final CandidateResource lens;
   public final GpuTexture mode;
   public final boolean enabled;

   public CaptureBinding(CandidateResource lens, GpuTexture mode, boolean enabled) {
      this.lens = lens;
      this.mode = mode;
      this.enabled = enabled;
   }
}
