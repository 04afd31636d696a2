/*
 * LinkedHashMap that drops its eldest entry once size exceeds a limit set by mode: 128 for mode 0,
 * 12 otherwise. With accessOrder true, eldest means least recently read or written.
 */
package app.editor;

import java.util.LinkedHashMap;
import java.util.Map;

 public final class LruCache2 extends LinkedHashMap {

	 public final int mode;
	  public LruCache2(float loadFactor, int initialCapacity, int mode, boolean accessOrder) { 
	   super(initialCapacity, loadFactor, accessOrder);
	   this.mode = mode;
	  }
	  @Override 
	  public final boolean removeEldestEntry(Map.Entry e) {
	   switch (mode) {
	   default: return size() > 12;
	   case 0: return size() > 128;
	   case 1: return size() > 12;
	   }
	  }
	 }
