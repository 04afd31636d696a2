/*
 * Value holding three storage flags and a policy id, compared on all four fields. The constructor
 * rejects a null or empty id, so equals and hashCode call policyId methods without a null check.
 */
package app.camera;

public final class StoragePolicy {
  public final boolean useFallback;
  public final boolean useSecondary;
  public final String policyId;
  public final boolean usePrimary;

  @Override
  public final boolean equals(Object other) {
    if(!(other instanceof StoragePolicy)) {
      return false;
    }
    StoragePolicy policy = (StoragePolicy) other;
    return this.usePrimary == policy.usePrimary && this.useSecondary == policy.useSecondary
        && this.useFallback == policy.useFallback && this.policyId.equals(policy.policyId);
  }

  @Override
  public final int hashCode() {
    // Each flag counts as 0 or 1 with multiplier 31; all true gives ((1*31+1)*31+1)*31 = 30783,
    // and the id hash is added to that.
    int result = (((this.usePrimary ? 1 : 0) * 31 + (this.useSecondary ? 1 : 0)) * 31 + (this.useFallback ? 1 : 0)) * 31;
    return this.policyId.hashCode() + result;
  }

  public StoragePolicy(boolean usePrimary, boolean useSecondary, boolean useFallback, String policyId) {
    if(policyId != null && !policyId.isEmpty()) {
      this.usePrimary = usePrimary;
      this.useSecondary = useSecondary;
      this.useFallback = useFallback;
      this.policyId = policyId;
    } else {
      throw new IllegalArgumentException("G-HALF storage policy is missing");
    }
  }
}
