package app.pager;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import app.camera.core.WorkflowHolder;

/** A page accessibility action of the holder's pager: kind 0 moves to the next page, kind 1 to the previous one. */
public final class FlushCallback implements AccessibilityViewCommand {
    public final WorkflowHolder holder;
    public final int kind;

    public FlushCallback(WorkflowHolder holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public boolean perform(View view, CommandArguments arguments) {
        PagerView pager = (PagerView) view;
        if (!pager.scrollEnabled) {
            return false;
        }
        pager.setCurrentItem(pager.currentItem + (kind == 0 ? 1 : -1));
        return true;
    }
}
