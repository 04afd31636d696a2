/*
 * Immutable record of one item: a type, name, label, description, start and end values, and a
 * list. The constructor stores the results of calling a() on the values and a copy of the list
 * made by ListUtil.copyList. endValue may be null, but startValue is dereferenced unconditionally.
 */
package app.camera;

import java.util.List;

public final class ItemDescriptor
{

	public final int type;

	public final String name;

	public final String label;

	public final String description;

	public final I1.t_2 startValue;

	public final I1.t_2 endValue;

	public final List items;

	public ItemDescriptor(int type, String name,String label, String description, I1.t_2 startValue, I1.t_2 endValue, List items)
	{
		this.type = type;
		this.name = name;
		this.label = label;
		this.description = description;
		this.startValue = startValue.a();
		this.endValue = endValue == null ? null : endValue.a();
		this.items = util.ListUtil.copyList(items);
	}

	/**
	 * True only when the description is non-null and non-empty.
	 */
	public final boolean hasDescription() {
		String str = this.description;
		return (str != null) && !str.isEmpty();
	}
}
