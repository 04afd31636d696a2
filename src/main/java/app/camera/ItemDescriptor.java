package app.camera;

import java.util.List;

public final class ItemDescriptor
{

	public final int type;

	public final String name;

	public final String label;

	public final String description;

	public final AnalyticsLog.DiagnosticsRecord startValue;

	public final AnalyticsLog.DiagnosticsRecord endValue;

	public final List items;

	public ItemDescriptor(int type, String name,String label, String description, AnalyticsLog.DiagnosticsRecord startValue, AnalyticsLog.DiagnosticsRecord endValue, List items)
	{
		this.type = type;
		this.name = name;
		this.label = label;
		this.description = description;
		// startValue must be non-null because copy() is called on it directly. endValue may be
		// null.
		this.startValue = startValue.copy();
		this.endValue = endValue == null ? null : endValue.copy();
		this.items = ExportUtils.ListUtil.copyOf(items);
	}

	/**
	 * A null description and an empty description both count as absent.
	 */
	public final boolean hasDescription() {
		String str = this.description;
		return (str != null) && !str.isEmpty();
	}
}
