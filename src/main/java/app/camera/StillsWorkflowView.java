/*
 * Draws and drives a paged editor for an ordered list of still images: a header with cancel and
 * add actions, up to five rows per page with thumbnails and reorder and remove buttons, page
 * navigation and a wide export button. The owning screen pushes state in through update, which
 * copies the item list, clamps the page and recomputes which buttons are enabled before asking for
 * layout and redraw. onLayout and onDraw compute the same rectangles from a 393-unit design width,
 * so the touch areas and the drawn shapes line up. The state string picks what fills the middle: a
 * scanning notice, a progress ring, an error or cancel notice, or the item list. moveItem turns a
 * visible row into a position in the activity's staging store and asks the workflow to reorder it.
 */
package app.camera;

import com.mm.camera.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.mm.camera.OrderedStillsWorkflowActivity;


import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class StillsWorkflowView extends ActionSceneView {
	/**
	 * Every coordinate below is written for a 393-unit-wide canvas and multiplied by getWidth() /
	 * 393; a 786-pixel-wide view gives a scale of 2.
	 */
	private static final float CONTENT_WIDTH = 393f;
	/**
	 * The export bar spans from 124 to 64 scaled units above the bottom edge; with scale 1 and
	 * height 800 that is y 676 to 736.
	 */
	private static final float EXPORT_BUTTON_BOTTOM = 124f;
	/**
	 * The navigation buttons start 190 scaled units above the bottom and are 46 units tall; with
	 * scale 1 and height 800 that is y 610 to 656.
	 */
	private static final float NAVIGATION_TOP = 190f;
	private static final float NAVIGATION_BOTTOM = 46f;
	/**
	 * The three row-button arrays have this many slots and are reused for every page, so a row
	 * slot is not an item index.
	 */
	public static final int ROWS_PER_PAGE = 5;

	public OrderedStillsWorkflowActivity activity;
	public final PressableView cancelButton;
	public final PressableView addButton;
	public final PressableView exportButton;
	public final PressableView previousButton;
	public final PressableView nextButton;
	public final View[] moveEarlierButtons = new View[ROWS_PER_PAGE];
	public final View[] moveLaterButtons = new View[ROWS_PER_PAGE];
	public final View[] removeButtons = new View[ROWS_PER_PAGE];
	/**
	 * This cache is keyed by absolute file path and holds decoded thumbnails between draws.
	 */
	public final LinkedHashMap thumbnailCache = new LinkedHashMap();
	public StoryMode session;
	public ArrayList items = new ArrayList();
	public String state = "selecting";
	public double progress;
	public String detailMessage = "";
	public String errorMessage;
	/**
	 * Zero-based page; update keeps it at most the last page index.
	 */
	public int pageIndex;

	public StillsWorkflowView(OrderedStillsWorkflowActivity activity) {
		super(activity);
		// Each action button gets a key, a label and a task carrying an action code from 0 to 4.
		cancelButton = addActionButton("workflow.cancel", text(R.string.workflow_cancel), new StillsActionTask(this, 0));
		addButton = addActionButton("workflow.add", text(R.string.workflow_add), new StillsActionTask(this, 1));
		exportButton = addActionButton("workflow.export", text(R.string.workflow_export), new StillsActionTask(this, 2));
		previousButton = addActionButton("workflow.previousPage", text(R.string.workflow_previous_page), new StillsActionTask(this, 3));
		nextButton = addActionButton("workflow.nextPage", text(R.string.workflow_next_page), new StillsActionTask(this, 4));
		// This loop creates five rows of three buttons each, 15 in all; each task gets the row
		// slot and an action code of 0, 1 or 2, and the item is resolved later through pageIndex.
		for (int i = 0; i < ROWS_PER_PAGE; i++) {
			moveEarlierButtons[i] = addActionButton(Messages.ShapeFactory.indexedKey(i, "workflow.row.", ".moveEarlier"), text(R.string.workflow_move_earlier), new PhotoAdjustTask(this, i, 0));
			moveLaterButtons[i] = addActionButton(Messages.ShapeFactory.indexedKey(i, "workflow.row.", ".moveLater"), text(R.string.workflow_move_later), new PhotoAdjustTask(this, i, 1));
			removeButtons[i] = addActionButton(Messages.ShapeFactory.indexedKey(i, "workflow.row.", ".remove"), text(R.string.workflow_remove), new PhotoAdjustTask(this, i, 2));
		}
	}

	public final void update(StoryMode session, List items, String state, double progress, String detailMessage, String errorMessage) {
		this.session = session;
		// The list is copied so that later changes to the caller's list do not alter what is drawn
		// or counted here.
		this.items = new ArrayList(items);
		this.state = state == null ? "failed" : state;
		this.progress = progress;
		this.detailMessage = detailMessage == null ? "" : detailMessage;
		this.errorMessage = errorMessage;
		// Clamps to the last page after items shrink, for example 7 items give last page (7-1)/5 =
		// 1, so a pageIndex of 2 becomes 1; with no items it becomes 0.
		pageIndex = Math.min(pageIndex, pageCount());
		// This runs before requestLayout and invalidate because onDraw reads isEnabled to pick
		// button colours.
		refreshEnabledStates();
		requestLayout();
		invalidate();
	}

	public final void moveItem(int row, int offset) {
		// from is a global index; page 1, row 2 gives 1*5+2 = 7, and an offset of -1 targets 6.
		int from = pageIndex * ROWS_PER_PAGE + row;
		OrderedStillsWorkflowActivity activity = this.activity;
		if (activity != null) {
			int to = offset + from;
			List list = activity.workflow.stagingStore.snapshot();
			// The bounds are checked against a fresh snapshot of the staging store rather than
			// this.items, so moves at either end are ignored.
			if (from >= 0 && from < list.size() && to >= 0 && to < list.size()) {
				OrderedStillsExporter2 controller = activity.workflow;
				String id = ((FileBundle) list.get(from)).name;
				// Any exception from the move, the event dispatch or checkResult goes to
				// reportFailure instead of reaching notifyStateChanged.
				try {
					controller.stagingStore.move(to, id);
					OrderedStillsExporter2.checkResult(controller.dispatchEvent(new I1.t_2(), "reorder_requested"), "Unable to reorder");
					controller.notifyStateChanged();
				} catch (Exception e) {
					controller.reportFailure("reorder_failed");
				}
			}
		}
	}

	@Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		float scale = getWidth() / CONTENT_WIDTH;
		setActionBounds(cancelButton, new RectF(14f * scale, 14f * scale, 76f * scale, 58f * scale));
		setActionBounds(addButton, new RectF(307f * scale, 14f * scale, 379f * scale, 58f * scale));
		// Row height is (height - 300 units) / 5, clamped to 62..92 units; at scale 1, a height of
		// 800 gives 100 and clamps to 92, while 600 gives 60 and rises to 62. drawList repeats
		// this formula, so both must change together.
		float rowHeight = Math.min(92f * scale, Math.max(62f * scale, (getHeight() - 300f * scale) / ROWS_PER_PAGE));
		float listTop = 88f * scale;
		for (int row = 0; row < ROWS_PER_PAGE; row++) {
			float rowTop = listTop + row * rowHeight;
			setActionBounds(moveEarlierButtons[row], new RectF(238f * scale, rowTop + 18f * scale, 278f * scale, rowTop + 60f * scale));
			setActionBounds(moveLaterButtons[row], new RectF(282f * scale, rowTop + 18f * scale, 322f * scale, rowTop + 60f * scale));
			setActionBounds(removeButtons[row], new RectF(334f * scale, rowTop + 18f * scale, 378f * scale, rowTop + 60f * scale));
		}
		float navigationTop = getHeight() - NAVIGATION_TOP * scale;
		setActionBounds(previousButton, new RectF(294f * scale, navigationTop, 334f * scale, navigationTop + NAVIGATION_BOTTOM * scale));
		setActionBounds(nextButton, new RectF(339f * scale, navigationTop, 379f * scale, navigationTop + NAVIGATION_BOTTOM * scale));
		setActionBounds(exportButton, new RectF(14f * scale, getHeight() - EXPORT_BUTTON_BOTTOM * scale, 379f * scale, getHeight() - 64f * scale));
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float scale = getWidth() / CONTENT_WIDTH;
		drawText(20f * scale, 43f * scale, 14f, withPressedAlpha(cancelButton, -1), canvas, Paint.Align.LEFT, text(2131690431), false);
		String title = session == null ? text(R.string.selection_still) : text(session.titleResId);
		drawText(getWidth() / 2f, 42f * scale, 18f, -1, canvas, Paint.Align.CENTER, title, true);
		drawText(371f * scale, 43f * scale, 14f, addButton.isEnabled() ? withPressedAlpha(addButton, -1) : MUTED_TEXT_COLOR, canvas, Paint.Align.RIGHT, text(2131690430), false);
		// The states listed here pick the middle content; any other state, such as "reviewing",
		// shows the list. Pagination and export are drawn in every state.
		if ("selecting".equals(state)) drawCenteredText(canvas, text(R.string.workflow_scanning), 0.46f, MUTED_TEXT_COLOR);
		else if ("staging".equals(state) || "exporting".equals(state)
				|| "building_timeline".equals(state) || "rendering_video".equals(state)
				|| "mixing_audio".equals(state) || "saving".equals(state)) drawProgress(canvas, scale);
		else if ("failed".equals(state)) drawCenteredText(canvas, errorMessage == null ? text(R.string.error_export_failed) : errorMessage, 0.43f, ALERT_COLOR);
		else if ("cancelled".equals(state)) drawCenteredText(canvas, text(R.string.workflow_cancelled), 0.46f, MUTED_TEXT_COLOR);
		else drawList(canvas, scale);
		drawPagination(canvas, scale);
		float exportTop = EXPORT_BUTTON_BOTTOM * scale;
		// This rectangle repeats the export bounds set in onLayout.
		RectF exportRect = new RectF(14f * scale, getHeight() - exportTop, 379f * scale, getHeight() - 64f * scale);
		drawRoundedPanel(6f, exportButton.isEnabled() ? withPressedAlpha(exportButton, -1) : PANEL_COLOR, canvas, exportRect);
		drawText(exportRect.centerX(), exportRect.centerY() + 5f * scale, 15f, exportButton.isEnabled() ? withPressedAlpha(exportButton, Color.BLACK) : MUTED_TEXT_COLOR, canvas, Paint.Align.CENTER, text(session == null ? 2131690439 : session.exportLabelResId), true);
	}

	private void drawList(Canvas canvas, float scale) {
		float rowHeight = Math.min(92f * scale, Math.max(62f * scale, (getHeight() - 300f * scale) / ROWS_PER_PAGE));
		float top = 88f * scale;
		int first = pageIndex * ROWS_PER_PAGE;
		for (int row = 0; row < ROWS_PER_PAGE; row++) {
			int index = first + row;
			// Stops early on a partly filled last page, so empty row slots are not drawn.
			if (index >= items.size()) break;
			float rowTop = top + row * rowHeight;
			// The separator is one pixel tall on the row's bottom edge and is not scaled.
			RectF separator = new RectF(14f * scale, rowTop + rowHeight - 1f, 379f * scale, rowTop + rowHeight);
			fillPaint.setColor(Color.rgb(45, 45, 45));
			canvas.drawRect(separator, fillPaint);
			FileBundle item = (FileBundle) items.get(index);
			RectF thumbnail = new RectF(18f * scale, rowTop + 6f * scale, 86f * scale, rowTop + 74f * scale);
            File file = item.secondaryFile;
            String path = file.getAbsolutePath();
			Bitmap bitmap = (Bitmap) thumbnailCache.get(path);
			// A missing or recycled bitmap is decoded again; a failed decode is not cached, so it
			// is retried on each draw and a plain panel is shown in its place.
			if (bitmap == null || bitmap.isRecycled()) {
				bitmap = BitmapFactory.decodeFile(path);
				if (bitmap != null) thumbnailCache.put(path, bitmap);
			}
			if (bitmap != null) canvas.drawBitmap(bitmap, null, thumbnail, fillPaint);
			else drawRoundedPanel(4f, PANEL_COLOR, canvas, thumbnail);
			// Item numbers are one-based, so global index 0 is shown as item 1.
			String title = text(R.string.workflow_item_title, index + 1);
			drawText(102f * scale, rowTop + 36f * scale, 15f, -1, canvas, Paint.Align.LEFT, title, true);
			String subtitle = text(R.string.workflow_ordered_unconfirmed);
			drawText(102f * scale, rowTop + 57f * scale, 10f, MUTED_TEXT_COLOR, canvas, Paint.Align.LEFT, subtitle, false);
			// drawRowButton multiplies its arguments by scale, so rowTop is divided by scale
			// first; (18 + rowTop/scale)*scale equals rowTop + 18*scale, which matches onLayout.
			drawRowButton(canvas, moveEarlierButtons[row], 238f, 18f + rowTop / scale, 278f, 60f + rowTop / scale, "<", moveEarlierButtons[row].isEnabled(), scale);
			drawRowButton(canvas, moveLaterButtons[row], 282f, 18f + rowTop / scale, 322f, 60f + rowTop / scale, ">", moveLaterButtons[row].isEnabled(), scale);
			drawRowButton(canvas, removeButtons[row], 334f, 18f + rowTop / scale, 378f, 60f + rowTop / scale, "x", removeButtons[row].isEnabled(), scale);
		}
	}

	private void drawProgress(Canvas canvas, float scale) {
		float centerX = getWidth() / 2f;
		float centerY = getHeight() * 0.43f;
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(5f * scale);
		fillPaint.setColor(PANEL_COLOR);
		canvas.drawCircle(centerX, centerY, 40f * scale, fillPaint);
		fillPaint.setColor(-1);
		// The arc starts at the top (-90 degrees) and sweeps progress*360 degrees, so a progress
		// of 0.25 fills a quarter ring.
		canvas.drawArc(new RectF(centerX - 40f * scale, centerY - 40f * scale, centerX + 40f * scale, centerY + 40f * scale), -90f, (float) progress * 360f, false, fillPaint);
		fillPaint.setStyle(Paint.Style.FILL);
		// The percentage is rounded from progress*100, so 0.256 shows 26.
		drawText(centerX, centerY + 5f * scale, 14f, -1, canvas, Paint.Align.CENTER, text(R.string.workflow_progress_value, Math.round(progress * 100.0)), true);
		drawText(centerX, centerY + 76f * scale, 12f, MUTED_TEXT_COLOR, canvas, Paint.Align.CENTER, detailMessage, false);
	}

	private void drawPagination(Canvas canvas, float scale) {
		float top = getHeight() - NAVIGATION_TOP * scale;
		RectF previous = new RectF(294f * scale, top, 334f * scale, top + NAVIGATION_BOTTOM * scale);
		drawNavButton(canvas, previousButton, previous, "<", previousButton.isEnabled());
		RectF next = new RectF(339f * scale, top, 379f * scale, top + NAVIGATION_BOTTOM * scale);
		drawNavButton(canvas, nextButton, next, ">", nextButton.isEnabled());
	}

	public final void drawNavButton(Canvas canvas, PressableView button, RectF bounds, String label, boolean enabled) {
		// Disabled buttons use the darker panel and muted label colours instead of the
		// pressed-alpha colours.
		drawRoundedPanel(5f, enabled ? withPressedAlpha(button, PANEL_COLOR) : PANEL_DARK_COLOR, canvas, bounds);
		drawText(bounds.centerX(), bounds.centerY() + dpToPx(4f), 11f, enabled ? withPressedAlpha(button, -1) : MUTED_TEXT_COLOR, canvas, Paint.Align.CENTER, label, false);
	}

	public final void drawRowButton(Canvas canvas, View button, float left, float top, float right, float bottom, String label, boolean enabled, float scale) {
		RectF bounds = new RectF(left * scale, top * scale, right * scale, bottom * scale);
		drawRoundedPanel(4f, enabled ? withPressedAlpha(button, PANEL_COLOR) : PANEL_DARK_COLOR, canvas, bounds);
		drawText(bounds.centerX(), bounds.centerY() + 5f * scale, 15f, enabled ? withPressedAlpha(button, -1) : MUTED_TEXT_COLOR, canvas, Paint.Align.CENTER, label, false);
	}

	public final String text(int resourceId, Object... values) {
		// With no values the plain string is returned, so a literal percent sign in it is never
		// treated as a format code.
		return values.length == 0 ? getResources().getString(resourceId) : getResources().getString(resourceId, values);
	}

	public final void drawCenteredText(Canvas canvas, String value, float y, int color) {
		// The limit of 3 gives at most three lines, and any further newlines stay inside the third
		// one; only the first line is drawn with the flag that titles use.
		String[] lines = value.split("\\n", 3);
		for (int i = 0; i < lines.length; i++) {
			drawText(getWidth() / 2f, getHeight() * y + dpToPx(21f) * i, 12f, color, canvas, Paint.Align.CENTER, lines[i], i == 0);
		}
	}

	// Index of the last page; 0 when there are no items.
	public final int pageCount() {
		return items.isEmpty() ? 0 : (items.size() - 1) / ROWS_PER_PAGE;
	}

	public final void refreshEnabledStates() {
		boolean editing = "reviewing".equals(state);
		// Adding is allowed only while reviewing with a session, and only while the item count is
		// below session.durationSeconds; a value of 10 allows up to 10 items.
		addButton.setEnabled(editing && session != null && items.size() < session.durationSeconds);
		exportButton.setEnabled(editing && !items.isEmpty());
		previousButton.setEnabled(editing && pageIndex > 0);
		// Compares against the last page index, so a single page of up to five items disables both
		// navigation buttons.
		nextButton.setEnabled(editing && pageIndex < pageCount());
		int first = pageIndex * ROWS_PER_PAGE;
		for (int row = 0; row < ROWS_PER_PAGE; row++) {
			int index = first + row;
			boolean visible = editing && index < items.size();
			// Move-earlier is off for global index 0, move-later is off for the last item, and all
			// three buttons are off for row slots past the end of the list.
			moveEarlierButtons[row].setEnabled(visible && index > 0);
			moveLaterButtons[row].setEnabled(visible && index + 1 < items.size());
			removeButtons[row].setEnabled(visible);
		}
	}
}
