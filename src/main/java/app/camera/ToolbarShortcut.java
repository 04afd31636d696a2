/*
 * Declares six toolbar shortcut kinds as constants of one enum.
 */
package app.camera;

public enum ToolbarShortcut { LOG, STABILIZATION, LONG_PRESS_CAPTURE, FLASH, IMAGE_STUDIO, FLIP_CAMERA }
