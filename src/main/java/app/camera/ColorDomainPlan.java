/*
 * Holds a GPU color-domain plan and checks it in two stages. The constructor rejects a boundary
 * below -1 or a domain of 0. validate then requires a non-negative operation count no smaller than
 * boundary, hasTransferPair true exactly when boundary is not -1, and framebufferFlag true exactly
 * when domain is 2. Example: boundary 3 with 2 operations fails.
 */
package app.camera;

import java.io.IOException;

public final class ColorDomainPlan {
    public final boolean hasTransferPair;
    public final int boundary;
    public final boolean flagC;
    public final boolean framebufferFlag;
    public final int domain;

    public ColorDomainPlan(boolean hasTransferPair,int boundary,boolean flagC,boolean framebufferFlag,int domain){if(boundary< -1|| domain==0)throw new IllegalArgumentException("GPU color-domain plan is invalid");this.hasTransferPair= hasTransferPair;this.boundary=boundary;this.flagC=flagC;this.framebufferFlag=framebufferFlag;this.domain=domain;}

    // The IOException is rethrown without being declared.
    public final void validate(int operationCount){try{if(operationCount<0|| boundary>operationCount){throw new IOException("GPU color-domain operation boundary is invalid");}if(hasTransferPair!=(boundary!= -1)){throw new IOException("GPU color-domain transfer pair is incomplete");}if((domain== 2)!=framebufferFlag){throw new IOException("GPU color-domain framebuffer contract is inconsistent");}}catch(IOException e){throw ColorDomainPlan.<RuntimeException>sneakyThrow(e);}}

    /**
     * Casts the checked exception to an unchecked type parameter, so callers of validate receive
     * an IOException even though it is not declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)throws T{throw (T)thrown;}
}
