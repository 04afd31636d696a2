/*
 * Holds mutable X and Y scale factors and a point list, together with a fixed capacity, a tracker
 * and an item list.
 */
package app.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PointerState {
	public float scaleX;
	public float scaleY;
	public final SettingOptionModel tracker;
	public final ArrayList points = new ArrayList();
	public final int capacity;
	public final List items;

	public PointerState(int capacity, SettingOptionModel tracker, List items) {
		this.capacity = capacity;
		this.tracker = tracker;
		// A null list becomes an immutable empty list, so readers never see null, but adding to it
		// then throws UnsupportedOperationException.
		this.items = items == null ? Collections.emptyList() : items;
	}
}
