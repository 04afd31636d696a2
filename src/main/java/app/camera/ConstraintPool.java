/*
 * Recycles YuvFrameSnapshot objects up to a creation cap, and a second constructor reads
 * constraint State attributes from XML. acquire takes the most recently released snapshot, or
 * creates a new one while count is below layoutId, and returns null once the cap is reached.
 * release wipes a snapshot and puts it back. The ready flag marks pooled snapshots: acquire clears
 * it and release sets it, so a snapshot already in the pool is not added again. Both methods
 * synchronize on the pool instance.
 */
package app.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.ArrayList;

public final class ConstraintPool
{
	public int layoutId;

	public int count;

	public final ArrayList pool;

	public ConstraintPool(Context context, XmlResourceParser parser)
	{
		super();
		ArrayList localArrayList = new ArrayList();
		this.pool = localArrayList;
		this.count = -1;
		// Attribute index 0 gives layoutId and index 1 gives count. When the count resource is a
		// layout, it is inflated and cloned into a ConstraintSet that is not kept.
		TypedArray attributes = context.obtainStyledAttributes(Xml.asAttributeSet(parser), androidx.constraintlayout.widget.R.styleable.State);
		int indexCount = attributes.getIndexCount();
		int position = 0;
		while(position < indexCount)
		{
			int index = attributes.getIndex(position);
			switch(index)
			{
				case 0:
					this.layoutId = attributes.getResourceId(index, this.layoutId);
					break;
				
				case 1:
					this.count = attributes.getResourceId(index, this.count);
					int resourceId = this.count;
					String typeName = context.getResources().getResourceTypeName(resourceId);
					context.getResources().getResourceName(resourceId);
					if("layout".equals(typeName))
					{
						ConstraintLayout constraintLayout = (ConstraintLayout)LayoutInflater.from(context).inflate(resourceId, null);
						new ConstraintSet().clone(constraintLayout);
					}
					break;
			}
			position += 1;
		}
		attributes.recycle();
	}
	public ConstraintPool()
	{
		super();
		ArrayList localArrayList = new ArrayList();
		this.pool = localArrayList;
		// layoutId is the creation cap used by acquire here. count starts at 0, so only one
		// snapshot is created; a second acquire before any release returns null.
		this.layoutId = 1;
	}

	public synchronized YuvFrameSnapshot acquire()
	{
		YuvFrameSnapshot snapshot;
		if (!pool.isEmpty())
		{
			ArrayList pool = this.pool;
			snapshot = (YuvFrameSnapshot)pool.remove(pool.size() - 1);
		}
		else
		{
			// Example with cap 1: the first empty-pool acquire creates a snapshot and raises count
			// to 1; the next one finds 1 >= 1 and returns null.
			if (count >= layoutId) return null;
			snapshot = new YuvFrameSnapshot();
			count++;
		}
		snapshot.ready = false;
		return snapshot;
	}

	public synchronized void release(YuvFrameSnapshot buffer)
	{
		YuvFrameSnapshot yuvFrameSnapshot = buffer;
		// A snapshot that is already pooled is ignored, so a double release cannot put it in the
		// list twice.
		if (yuvFrameSnapshot.ready) return;
		int index = 0;
		while (index < yuvFrameSnapshot.planes.length)
		{
			yuvFrameSnapshot.planes[index].rowStride = 0;
			yuvFrameSnapshot.planes[index].pixelStride = 0;
			yuvFrameSnapshot.planes[index].length = 0;
			index++;
		}
		yuvFrameSnapshot.format = 0;
		yuvFrameSnapshot.width = 0;
		yuvFrameSnapshot.height = 0;
		yuvFrameSnapshot.timestamp = 0L;
		yuvFrameSnapshot.left = 0;
		yuvFrameSnapshot.top = 0;
		yuvFrameSnapshot.right = 0;
		yuvFrameSnapshot.bottom = 0;
		// Marking it ready records that it sits in the pool until acquire hands it out again.
		yuvFrameSnapshot.ready = true;
		pool.add(yuvFrameSnapshot);
	}
}
