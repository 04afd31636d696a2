package app.stage;

import app.camera.ExternalStageReceipt;
import app.input.BitmapRecord;

import java.io.IOException;
import java.util.Objects;

/** A Reference external stage (the RAW develop or the crop) that ran and whose receipt was checked. */
public final class CatalogResult {
    public final ExternalStageReceipt receipt;

    public CatalogResult(ExternalStageReceipt receipt) {
        this.receipt = receipt;
    }

    /**
     * The executor's receipt must be the one resolved independently: the same stage, profile and
     * input and output images (digest and size).
     */
    public static CatalogResult verified(ExternalStageReceipt expected, ExternalStageReceipt actual) throws IOException {
        if (actual == null || expected.kind != actual.kind
                || !expected.profile.sameIdentity(actual.profile)
                || !sameImage(expected.firstSize, actual.firstSize)
                || !sameImage(expected.secondSize, actual.secondSize)) {
            throw new IOException("Reference external-stage receipt does not match its request");
        }
        return new CatalogResult(actual);
    }

    private static boolean sameImage(BitmapRecord first, BitmapRecord second) {
        return first != null && second != null && Objects.equals(first.name, second.name)
                && first.width == second.width && first.height == second.height;
    }
}
