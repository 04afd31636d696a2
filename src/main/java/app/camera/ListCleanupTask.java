/*
 * Removes a FixHolder from LocationCapture.pendingCallbacks on the owner's handler. Kind 0 posts a
 * copy of itself as kind 1 to that handler, so the removal happens on the handler's thread. Any
 * other kind removes the item and calls cancelPending once the list is empty.
 */
package app.camera;

import java.util.ArrayList;

public final class ListCleanupTask implements Runnable
{
	public final int kind;

	public final LocationCapture owner;

	public final FixHolder item;

	@Override
	public final void run()
	{
		switch (this.kind)
		{
			case 0:
				LocationCapture localLocationCapture = this.owner;
				localLocationCapture.handler.post(new ListCleanupTask(localLocationCapture, this.item, 1));
				return;
			default:
				FixHolder element = this.item;
				LocationCapture localLocationCapture1 = this.owner;
				ArrayList removed = localLocationCapture1.pendingCallbacks;
				// ArrayList.remove drops only the first equal element. An absent item leaves the
				// list unchanged, but the empty check still runs.
				removed.remove(element);
				if (removed.isEmpty()) localLocationCapture1.cancelPending();
		}
	}

	public ListCleanupTask(LocationCapture owner, FixHolder element,int kind)
	{
		super();
		this.kind = kind;
		this.owner = owner;
		this.item = element;
	}
}
