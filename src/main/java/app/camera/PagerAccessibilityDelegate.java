/*
 * Presents the image pager in RenderHost to accessibility services as a ViewPager. It offers
 * scroll-forward and scroll-backward actions only when CameraPhotoUtils.isValidIndexStep accepts a
 * +1 or -1 step from the current page. A scroll action either goes to queueMove while an animator
 * is running or starts animateToPage to the neighbouring page. Both methods read the same
 * imageView state, so the offered actions follow the current page.
 */
package app.camera;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.mm.camera.CameraPickerActivity;

public final class PagerAccessibilityDelegate extends View.AccessibilityDelegate {
	public final RenderHost owner;
	public final CameraPickerActivity activity;

	public PagerAccessibilityDelegate(RenderHost owner, CameraPickerActivity activity) {
		this.owner = owner;
		this.activity = activity;
	}

	@Override
	public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(host, info);
		// Reporting the pager class name lets accessibility services treat this view as a pager
		// and announce paging.
		info.setClassName("androidx.viewpager.widget.ViewPager");
		RenderHost sheet = owner;
		if (CameraPhotoUtils.isValidIndexStep(sheet.imageView.currentIndex, sheet.imageView.pages.size(), 1)) {
			CameraPickerActivity activity = this.activity;
			int objectIdx = 2131690545;
			info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, activity.getString(objectIdx)));
		}
		RenderHost sheet2 = owner;
		if (CameraPhotoUtils.isValidIndexStep(sheet2.imageView.currentIndex, sheet2.imageView.pages.size(), -1)) {
			CameraPickerActivity activity2 = activity;
			int objectIdx2 = 2131690555;
			info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, activity2.getString(objectIdx2)));
		}
	}

	@Override
	public final boolean performAccessibilityAction(View host, int action, Bundle args) {
		// The step is checked again here because an action can arrive after the page has changed
		// since the node info was built.
		if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
			RenderHost sheet = owner;
			if (CameraPhotoUtils.isValidIndexStep(sheet.imageView.currentIndex, sheet.imageView.pages.size(), 1)) {
				RenderHost sheet2 = owner;
				// While an animation is running, the move is handed to queueMove rather than
				// starting a second animation over the first.
				if (sheet2.imageView.animator != null) {
					sheet2.imageView.queueMove(1);
				} else {
					int target = sheet2.imageView.currentIndex + 1;
					// This range check is separate from isValidIndexStep: for example, at index 4
					// of 5 pages the target 5 is rejected and nothing moves.
					if (target >= 0 && target < sheet2.imageView.pages.size()) {
						sheet2.imageView.animateToPage(target, 0.0f);
					}
				}
				// True is returned whenever the step was accepted, even if the range check skipped
				// the move.
				return true;
			}
		}
		if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
			RenderHost sheet = owner;
			if (CameraPhotoUtils.isValidIndexStep(sheet.imageView.currentIndex, sheet.imageView.pages.size(), -1)) {
				RenderHost sheet2 = owner;
				if (sheet2.imageView.animator != null) {
					sheet2.imageView.queueMove(-1);
				} else {
					int target = sheet2.imageView.currentIndex - 1;
					if (target >= 0 && target < sheet2.imageView.pages.size()) {
						sheet2.imageView.animateToPage(target, 0.0f);
					}
				}
				return true;
			}
		}
		// Other actions, and steps that were not accepted, fall through to the platform's default
		// handling.
		return super.performAccessibilityAction(host, action, args);
	}
}
