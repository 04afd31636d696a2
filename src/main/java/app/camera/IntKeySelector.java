package app.camera;

import app.editor.Layer;
import app.portrait.ComponentBounds;
import java.util.function.ToIntFunction;

/**
 * kind chooses the key: 0 for VideoMode fps, 1 and 2 for Layer order, others for the
 * ComponentBounds pixel count (PortraitUtils sorts mask regions by size). A mismatched type
 * throws ClassCastException.
 */
public final class IntKeySelector implements ToIntFunction {
	public final int kind;

	public IntKeySelector(int kind) {
		this.kind = kind;
	}

	@Override
	public final int applyAsInt(Object value) {
		switch (kind) {
			case 0:
				return ((VideoMode) value).fps;
			case 1:
				return ((Layer) value).zIndex;
			case 2:
				return ((Layer) value).zIndex;
			default:
				return ((ComponentBounds) value).pixelCount;
		}
	}
}
