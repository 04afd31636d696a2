package app.camera;

import java.util.ArrayList;

/**
 * The list is raw-typed. The field cannot be reassigned, but its contents can still be changed.
 */
public final class PhotoList {
    public final ArrayList items = new ArrayList<>();

    public PhotoList() {
    }
}
