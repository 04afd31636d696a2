/*
 * A Predicate whose test depends on a kind code fixed at construction. Each kind casts its
 * argument to a different type, so a caller has to pass elements that match the kind or get a
 * ClassCastException.
 */
package app.camera;

import app.editor.EditorEventAdapter;
import app.editor.Layer;

import java.util.function.Predicate;

public final class ItemFilter implements Predicate {
   public final int kind;

   public ItemFilter(int kind) {
      this.kind = kind;
   }

   @Override
   public final boolean test(Object value) {
      switch(this.kind) {
      case 0:
         return !CameraMediaUtils.isLensEffect(((AccessoryState)value).effect);
      case 1:
         Layer visibleLayer = (Layer)value;
         // Kind 1 accepts a layer only when it is not hidden, its opacity is above 0.01 and its
         // kind is text, sticker or shape.
         if (!visibleLayer.isHidden && visibleLayer.opacity > 0.01D && ("text".equals(visibleLayer.kind) || "sticker".equals(visibleLayer.kind) || "shape".equals(visibleLayer.kind))) {
            return true;
         }

         return false;
      case 2:
         Layer layer = (Layer)value;
         return "sticker".equals(layer.kind) || "shape".equals(layer.kind);
      case 3:
         return EditorEventAdapter.isStickerOrShape((Layer)value);
      default:
         // Any kind other than 0 to 3 treats the value as a String and keeps only those that start
         // with "text:".
         return ((String)value).startsWith("text:");
      }
   }
}
