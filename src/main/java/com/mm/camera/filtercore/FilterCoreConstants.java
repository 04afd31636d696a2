/*
 * Declares no members, and its private constructor keeps the class from being instantiated.
 */
package com.mm.camera.filtercore;

public final class FilterCoreConstants {
    private FilterCoreConstants() {
    }
}
