/*
 * Draws a 3x3 grid of inflated cell views and records the cells the finger passes as an ordered
 * pattern. Touch events call handleMove, which hit-tests the cells and appends new ones through
 * addCell. refresh restyles every cell from the pattern and the wrong flag, and dispatchDraw joins
 * the chosen cells with lines, plus a line to the finger while drawing. The listener hears of the
 * start of a pattern, each added cell, the finished pattern on touch up, and each clear.
 * ClearPatternTask marks the pattern wrong, waits off the main thread, then clears it.
 * encodePattern and stringToPattern convert a pattern to and from a digit string.
 */
package com.dranevex.component.security;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dranevex.component.ResourceIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A 3x3 grid of gesture cells (layout gesture_dot) joined by lines as the finger passes them. The
 * drawn pattern goes to the {@link PatternListener} when the finger is lifted; a pattern is stored
 * as the digits 1-9 of its cells, row by row.
 */
public class GesturePatternView extends ViewGroup {

	/**
	 * Each pattern list handed to the listener is a copy, so the listener may keep or change it.
	 */
	public interface PatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternProgress(List<PatternCell> pattern);

		void onPatternDetected(List<PatternCell> pattern);
	}

	/**
	 * Value equality lets pattern.contains find a cell; hashCode is the cell's 0-8 index, row * 3
	 * + column.
	 */
	public static class PatternCell {
		public final int row;
		public final int column;

		public PatternCell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof PatternCell)) {
				return false;
			}
			PatternCell other = (PatternCell) o;
			return row == other.row && column == other.column;
		}

		@Override
		public int hashCode() {
			return row * 3 + column;
		}
	}

	/**
	 * Clears the pattern after a delay (500 ms unless given); meanwhile it is shown as wrong and
	 * takes no input.
	 */
	public static class ClearPatternTask extends AsyncTask<GesturePatternView, Void, GesturePatternView> {
		private final long delayMs;

		public ClearPatternTask() {
			this(500L);
		}

		public ClearPatternTask(long delayMs) {
			this.delayMs = delayMs;
		}

		/**
		 * The wait runs on AsyncTask's background thread; an interrupt ends it early and the
		 * pattern is still cleared.
		 */
		@Override
		protected GesturePatternView doInBackground(GesturePatternView... views) {
			try {
				Thread.sleep(delayMs);
			} catch (InterruptedException e) {
				// clear now
			}
			return views[0];
		}

		/**
		 * Runs on the main thread, so touching the view here is allowed.
		 */
		@Override
		protected void onPostExecute(GesturePatternView view) {
			if (view != null) {
				view.clearPattern();
			}
		}

		/**
		 * With a single view argument, Java picks this overload over the varargs execute, so the
		 * pattern is shown as wrong and input is blocked before the wait begins.
		 */
		public void execute(GesturePatternView view) {
			view.showWrong();
			super.execute(view);
		}
	}

	private static final int STATE_DEFAULT = 0;
	private static final int STATE_NORMAL = 1;
	private static final int STATE_ERROR = 2;

	/**
	 * Cell i sits at row i / 3 and column i % 3, matching PatternCell's hashCode.
	 */
	private final View[] cells = new View[9];
	private final List<PatternCell> pattern = new ArrayList<PatternCell>();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PatternListener listener;
	/**
	 * Reset to true on every touch down and on clear; disableInput and showWrong turn it off.
	 */
	private boolean inputEnabled = true;
	private boolean drawing;
	/**
	 * While set, touch downs are refused, so no new pattern can start until clearPattern runs.
	 */
	private boolean wrong;
	/**
	 * Last finger position, the end of the trailing line drawn from the last cell.
	 */
	private float touchX;
	private float touchY;

	public GesturePatternView(Context context) {
		this(context, null);
	}

	public GesturePatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < 9; i++) {
			// Inflating without attaching returns the cell's own root view, which addView then
			// adds as a child.
			cells[i] = inflater.inflate(ResourceIds.OtherIds.gesture_dot, this, false);
			addView(cells[i]);
		}
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		// A stroke of 4 dp, converted to pixels with the screen density.
		linePaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
	}

	public void setOnPatternListener(PatternListener listener) {
		this.listener = listener;
	}

	/**
	 * Keeps the drawn pattern on screen; the next touch starts a new one.
	 */
	public void lockPattern() {
		// Clearing drawing stops further moves and the trailing line, while the pattern stays on
		// screen.
		drawing = false;
		refresh();
	}

	/**
	 * Ignores the rest of the current touch; input comes back with the next touch down or when
	 * the pattern is cleared.
	 */
	public void disableInput() {
		inputEnabled = false;
	}

	void showWrong() {
		wrong = true;
		inputEnabled = false;
		refresh();
	}

	/**
	 * Resets the pattern and every flag, restyles the cells and tells the listener.
	 */
	void clearPattern() {
		pattern.clear();
		wrong = false;
		drawing = false;
		inputEnabled = true;
		refresh();
		if (listener != null) {
			listener.onPatternCleared();
		}
	}

	/**
	 * Each cell becomes its index plus 1: the pattern (0,0),(1,1),(2,2) encodes as "159".
	 */
	public static String encodePattern(List<PatternCell> cells) {
		StringBuilder sb = new StringBuilder();
		for (PatternCell cell : cells) {
			sb.append(cell.row * 3 + cell.column + 1);
		}
		return sb.toString();
	}

	/**
	 * The inverse of encodePattern: "159" gives (0,0),(1,1),(2,2). It expects only the digits 1-9;
	 * null gives an empty list that cannot be modified.
	 */
	public static List<PatternCell> stringToPattern(String string) {
		if (string == null) {
			return Collections.emptyList();
		}
		List<PatternCell> result = new ArrayList<PatternCell>();
		for (int i = 0; i < string.length(); i++) {
			int index = string.charAt(i) - '1';
			result.add(new PatternCell(index / 3, index % 3));
		}
		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for five cell sizes each way, and makes each cell the smaller of cellSize and a
		// third of the shorter side. Example: cellSize 60 under at-most limits of 240 by 400 gives
		// 240 by 300, and cells of min(60, 80) = 60.
		int cellSize = getResources().getDimensionPixelSize(ResourceIds.Dimens.gesture_lock_cell_size);
		int width = resolveSize(cellSize * 5, widthMeasureSpec);
		int height = resolveSize(cellSize * 5, heightMeasureSpec);
		int side = Math.min(width, height);
		int childSpec = MeasureSpec.makeMeasureSpec(Math.min(cellSize, side / 3), MeasureSpec.EXACTLY);
		for (View cell : cells) {
			cell.measure(childSpec, childSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < 9; i++) {
			int cx = cellCenterX(i % 3);
			int cy = cellCenterY(i / 3);
			View cell = cells[i];
			int half = cell.getMeasuredWidth() / 2;
			cell.layout(cx - half, cy - half, cx + half, cy + half);
		}
	}

	/**
	 * The grid is a square with sides equal to the shorter dimension, centred in the view, with
	 * cell centres at 1/6, 3/6 and 5/6 of that side. Example: for 300 by 400, the x centres are
	 * 50, 150 and 250, and the y centres are 100, 200 and 300.
	 */
	private int cellCenterX(int column) {
		int side = Math.min(getWidth(), getHeight());
		return (getWidth() - side) / 2 + side * (2 * column + 1) / 6;
	}

	private int cellCenterY(int row) {
		int side = Math.min(getWidth(), getHeight());
		return (getHeight() - side) / 2 + side * (2 * row + 1) / 6;
	}

	/**
	 * Uses the laid-out child bounds with the edges included; a touch in the gap between cells
	 * hits nothing.
	 */
	private PatternCell hitCell(float x, float y) {
		for (int i = 0; i < 9; i++) {
			View cell = cells[i];
			if (x >= cell.getLeft() && x <= cell.getRight() && y >= cell.getTop() && y <= cell.getBottom()) {
				return new PatternCell(i / 3, i % 3);
			}
		}
		return null;
	}

	/**
	 * A cell that was skipped over is added first, so the order is last, middle, new. (0,0) to
	 * (0,2) adds (0,1), and (0,0) to (2,2) adds (1,1). A move such as (0,0) to (2,1) has a step of
	 * 1, so nothing is added.
	 */
	private void addCell(PatternCell cell) {
		if (!pattern.isEmpty()) {
			// a cell passed over between the last one and this one joins the pattern too
			PatternCell last = pattern.get(pattern.size() - 1);
			int dr = cell.row - last.row;
			int dc = cell.column - last.column;
			if (Math.abs(dr) != 1 && Math.abs(dc) != 1) {
				PatternCell middle = new PatternCell(last.row + dr / 2, last.column + dc / 2);
				if (!pattern.contains(middle)) {
					pattern.add(middle);
				}
			}
		}
		pattern.add(cell);
		refresh();
		if (listener != null) {
			listener.onPatternProgress(new ArrayList<PatternCell>(pattern));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled view takes no gestures at all.
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Refused while a wrong pattern is on show, so a pending ClearPatternTask is not
				// overrun.
				if (wrong) {
					return false;
				}
				// A touch down re-enables input, empties the old pattern, and can hit its first
				// cell at once.
				inputEnabled = true;
				pattern.clear();
				drawing = true;
				if (listener != null) {
					listener.onPatternStart();
				}
				handleMove(event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_MOVE:
				if (inputEnabled && drawing) {
					handleMove(event.getX(), event.getY());
				}
				return true;
			case MotionEvent.ACTION_UP:
				// Reports only if input stayed enabled for the whole touch; an empty pattern is
				// never reported.
				if (inputEnabled && drawing) {
					drawing = false;
					refresh();
					if (!pattern.isEmpty() && listener != null) {
						listener.onPatternDetected(new ArrayList<PatternCell>(pattern));
					}
				}
				return true;
			// A cancelled gesture drops the pattern and tells the listener it was cleared.
			case MotionEvent.ACTION_CANCEL:
				if (drawing) {
					clearPattern();
				}
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void handleMove(float x, float y) {
		touchX = x;
		touchY = y;
		PatternCell cell = hitCell(x, y);
		if (cell != null && !pattern.contains(cell)) {
			addCell(cell);
		} else {
			// With no new cell, the view is still redrawn so the trailing line follows the finger.
			invalidate();
		}
	}

	/**
	 * Restyles all nine cells, so cells that have left the pattern return to the default look.
	 */
	private void refresh() {
		for (int i = 0; i < 9; i++) {
			int state = pattern.contains(new PatternCell(i / 3, i % 3))
					? (wrong ? STATE_ERROR : STATE_NORMAL) : STATE_DEFAULT;
			setCellState(cells[i], state);
		}
		invalidate();
	}

	private static void setCellState(View cell, int state) {
		View core = cell.findViewById(ResourceIds.ViewIds.v_core);
		View background = cell.findViewById(ResourceIds.ViewIds.ll_cell);
		if (state == STATE_ERROR) {
			background.setBackgroundResource(ResourceIds.Drawables.gesture_lock_cell_error_holo_background);
			core.setBackgroundResource(ResourceIds.Drawables.gesture_lock_cell_error_holo_core);
		} else if (state == STATE_NORMAL) {
			background.setBackgroundResource(ResourceIds.Drawables.gesture_lock_cell_normal_holo_background);
			core.setBackgroundResource(ResourceIds.Drawables.gesture_lock_cell_normal_holo_core);
		} else {
			background.setBackgroundResource(ResourceIds.Drawables.gesture_lock_cell_background_default_holo_background);
			core.setBackgroundResource(ResourceIds.Drawables.gesture_lock_cell_background_default_holo_core);
		}
	}

	/**
	 * The lines are drawn before super, so the cell views appear on top of them; the colour is red
	 * while the pattern is wrong and blue otherwise.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (!pattern.isEmpty()) {
			linePaint.setColor(getResources().getColor(wrong ? ResourceIds.Colors.line_red : ResourceIds.Colors.line_blue));
			PatternCell previous = null;
			for (PatternCell cell : pattern) {
				if (previous != null) {
					canvas.drawLine(cellCenterX(previous.column), cellCenterY(previous.row),
							cellCenterX(cell.column), cellCenterY(cell.row), linePaint);
				}
				previous = cell;
			}
			if (drawing && inputEnabled && previous != null) {
				canvas.drawLine(cellCenterX(previous.column), cellCenterY(previous.row), touchX, touchY, linePaint);
			}
		}
		super.dispatchDraw(canvas);
	}
}
