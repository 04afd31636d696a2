/*
 * Per-child layout parameters that carry gravity, anchor, inset and dodge settings, change flags,
 * a scratch rect and an optional LayoutBehavior on top of margins. When built from XML, the
 * behavior attribute is expanded to a full class name. Its (Context, AttributeSet) constructor is
 * found through a per-thread cache and invoked, and the new behavior is told it was attached to
 * these params. The other constructors take only sizes and margins and leave every other setting
 * at its default.
 */
package app.coordinator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import app.camera.ConstantLookups;
import ui.StyleIds;

public final class LayoutParams extends ViewGroup.MarginLayoutParams
{
    /** CoordinatorLayout's package: a bare behavior class name is looked up there. */
    static final String WIDGET_PACKAGE_NAME = CoordinatorLayout.class.getPackage().getName();
    /** Behavior constructors by class name, cached per thread. */
    static final ThreadLocal sConstructors = new ThreadLocal();
    /** A behavior is built with (Context, AttributeSet). */
    static final Class<?>[] CONSTRUCTOR_PARAMS = {Context.class, AttributeSet.class};

    public View anchorView;
    public LayoutBehavior behavior;
    public int dodgeInsetEdge;
    public boolean didChangeHorizontal;
    public boolean didChangeVertical;
    public int gravity = 0;
    public boolean hasBehavior = false;
    public int insetEdge;
    public int horizontalOffset;
    public View dodgeView;
    public int anchorGravity;
    public int anchorId;
    public int anchorResId;
    public final Rect tempRect;
    public int verticalOffset;
    
    public LayoutParams(final int n, final int n2) {
        super(n, n2);
        this.anchorGravity = 0;
        this.anchorId = -1;
        this.anchorResId = -1;
        this.insetEdge = 0;
        this.dodgeInsetEdge = 0;
        this.tempRect = new Rect();
    }

    /**
     * Index 0 selects the horizontal flag and 1 the vertical one; any other index returns false.
     */
    public final boolean isFlagSet(final int n) {
        if (n == 0) {
            return this.didChangeHorizontal;
        }
        if (n == 1) {
            return this.didChangeVertical;
        }
        return false;
    }

    public LayoutParams(final Context context, final AttributeSet set) {
        super(context, set);
        this.anchorGravity = 0;
        this.anchorId = -1;
        this.anchorResId = -1;
        this.insetEdge = 0;
        this.dodgeInsetEdge = 0;
        this.tempRect = new Rect();
        // The indices read below are positions in StyleIds.styleAttrIds, so reordering that array
        // changes which field each value lands in.
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(set, StyleIds.styleAttrIds);
        this.gravity = obtainStyledAttributes.getInteger(0, 0);
        this.anchorResId = obtainStyledAttributes.getResourceId(1, -1);
        this.anchorGravity = obtainStyledAttributes.getInteger(2, 0);
        this.anchorId = obtainStyledAttributes.getInteger(6, -1);
        this.insetEdge = obtainStyledAttributes.getInt(5, 0);
        this.dodgeInsetEdge = obtainStyledAttributes.getInt(4, 0);
        // hasBehavior records that the attribute was present even when its value is empty and no
        // behavior gets built.
        final boolean hasValue = obtainStyledAttributes.hasValue(3);
        this.hasBehavior = hasValue;
        if (hasValue) {
            final String string = obtainStyledAttributes.getString(3);
            LayoutBehavior behavior2;
            if (TextUtils.isEmpty((CharSequence)string)) {
                final LayoutBehavior behavior = null;
                behavior2 = behavior;
            }
            else {
                String s = string;
                String s2;
                // A leading dot is relative to the app package, a bare name to the widget package.
                if (string.startsWith(".")) {
                    s2 = context.getPackageName() + string;
                }
                else {
                    s2 = s;
                    // indexOf(46) looks for a dot. For example, Foo becomes the widget package
                    // plus .Foo, .Foo becomes the app package plus .Foo, and a.b.Foo is used
                    // unchanged.
                    if (string.indexOf(46) < 0) {
                        s = string;
                        if (!TextUtils.isEmpty((CharSequence)WIDGET_PACKAGE_NAME)) {
                            s = WIDGET_PACKAGE_NAME + '.' + string;
                        }
                        s2 = s;
                    }
                }
                try {
                    final ThreadLocal constructors = sConstructors;
                    Map value;
                    // The cache map is created lazily for each thread, so constructors are reused
                    // across inflations on that thread without locking.
                    if ((value = (Map)constructors.get()) == null) {
                        value = (Map)new HashMap();
                        constructors.set(value);
                    }
                    Constructor<Object> constructor;
                    if ((constructor = (Constructor<Object>)value.get(s2)) == null) {
                        // forName with initialize false loads the class through the context's
                        // class loader, and a public (Context, AttributeSet) constructor must
                        // exist.
                        constructor = (Constructor<Object>)Class.forName(s2, false, context.getClassLoader()).getConstructor(CONSTRUCTOR_PARAMS);
                        constructor.setAccessible(true);
                        value.put(s2, constructor);
                    }
                    // A class that is not a LayoutBehavior fails this cast and, like a missing
                    // class or constructor, is rethrown as a RuntimeException that names the
                    // class.
                    final LayoutBehavior behavior = (LayoutBehavior)constructor.newInstance(new Object[] { context, set });
                    behavior2 = behavior;
                }
                catch (Exception ex) {
                    throw new RuntimeException(ConstantLookups.concatStrings("Could not inflate Behavior subclass ", s2), ex);
                }
            }
            this.behavior = behavior2;
        }
        obtainStyledAttributes.recycle();
        final LayoutBehavior behavior3 = this.behavior;
        if (behavior3 != null) {
            behavior3.onAttachedToLayoutParams(this);
        }
    }
    
    /**
     * Only sizes and margins come from the source; behavior, gravity, anchors and insets start at
     * their defaults.
     */
    public LayoutParams(final LayoutParams layoutParams) {
        super((ViewGroup.MarginLayoutParams)layoutParams);
        this.anchorGravity = 0;
        this.anchorId = -1;
        this.anchorResId = -1;
        this.insetEdge = 0;
        this.dodgeInsetEdge = 0;
        this.tempRect = new Rect();
    }
    
    public LayoutParams(final ViewGroup.MarginLayoutParams marginLayoutParams) {
        super(marginLayoutParams);
        this.anchorGravity = 0;
        this.anchorId = -1;
        this.anchorResId = -1;
        this.insetEdge = 0;
        this.dodgeInsetEdge = 0;
        this.tempRect = new Rect();
    }
    
    public LayoutParams(final ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
        this.anchorGravity = 0;
        this.anchorId = -1;
        this.anchorResId = -1;
        this.insetEdge = 0;
        this.dodgeInsetEdge = 0;
        this.tempRect = new Rect();
    }
}
