/*
 * Extracts a long key from an object, with kind choosing the object type and field; kinds 1 and 5
 * compute pixel areas.
 */
package app.camera;

import android.util.Size;

import app.editor.StudioHistoryEntry;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LongKeyExtractor implements ToLongFunction {
   public final int kind;

   public LongKeyExtractor(int kind) {
      this.kind = kind;
   }

   @Override
   public final long applyAsLong(Object value) {
      switch(this.kind) {
      case 0:
         return ((File)value).lastModified();
      case 1:
         Size size = (Size)value;
         // Widening to long before multiplying avoids int overflow: 50000x50000 gives
         // 2,500,000,000.
         return (long)size.getWidth() * (long)size.getHeight();
      case 2:
         return ((SessionMetadata)value).createdAt;
      case 3:
         return ((SpanRefs)value).endId;
      case 4:
         return ((MediaItem4)value).sortKey;
      case 5:
         VideoMode mode = (VideoMode)value;
         return (long)mode.width * (long)mode.height;
      case 6:
         return ((FrameBuffer)value).timestamp;
      // Kind 7 and any unknown kind read updatedAt.
      case 7:
      default:
         return ((StudioHistoryEntry)value).updatedAt;
      }
   }
}
