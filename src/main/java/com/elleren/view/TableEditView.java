/*
 * Draws a table model as a colour-coded grid, with a header column on the left and a header row at
 * the bottom, and lets the user drag out a rectangular selection. Layout divides the view into
 * cell-sized blocks and scans the model for its value range, which drawCellWithOffset passes to
 * ColorMapper to colour each cell. Drag moves become model.setSelection calls, and other touch
 * events go to a GestureDetector with a TableGestureListener. The model must be set before the
 * first layout.
 */
package com.elleren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.elleren.R;
import com.elleren.util.ColorMapper;

public class TableEditView extends View {

	private Paint gridPaint, textPaint, highlightPaint, cursorPaint,
			cellPaint, overlayPaint;
	private int cellWidth, cellHeight;
	private float minValue, maxValue;
	boolean dirty;
	float touchX, touchY;
	TableModel model;
	private boolean disabled=false;

	public TableEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initPaints();
	}

	public TableEditView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaints();
	}

	public TableEditView(Context context) {
		super(context);

		initPaints();
	}

	private void initPaints() {
		gridPaint = new Paint();
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint
				.setColor(getResources().getColor(R.color.logviewer_background));
		gridPaint.setStrokeWidth(0.5f);
		gridPaint.setAntiAlias(true);

		cellPaint = new Paint();
		cellPaint.setStyle(Paint.Style.FILL);
		cellPaint.setColor(0x70ff0000);

		highlightPaint = new Paint();
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setColor(0xffff00ff);
		highlightPaint.setStrokeWidth(getResources().getDimension(
				R.dimen.highlighted_cell_stroke));
		highlightPaint.setAntiAlias(true);

		cursorPaint = new Paint();
		cursorPaint.setStyle(Paint.Style.STROKE);
		cursorPaint.setColor(Color.WHITE);
		cursorPaint.setStrokeWidth(getResources().getDimension(
				R.dimen.highlighted_cell_stroke));
		cursorPaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(0xffffffff);
		textPaint.setStrokeWidth(1);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		overlayPaint = new Paint();
		overlayPaint.setStyle(Paint.Style.FILL);
		overlayPaint.setColor(getResources().getColor(R.color.tableeditor_disabled_overlay_background));
		overlayPaint.setAntiAlias(true);
		overlayPaint.setAlpha(220);
	}

	public final void setDisabled() {
		disabled=true;
	}
	
	/**
	 * Field initializers run after the View constructor, so getContext() already returns the
	 * context here.
	 */
	final GestureDetector gestureDetector = new GestureDetector(this.getContext(),
			  new TableGestureListener(this));
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		// One extra column and one extra row make room for the headers; a view 900 px wide with 8
		// columns gives 100 px cells.
		cellWidth = getWidth() / (model.columnCount() + 1);
		cellHeight = getHeight() / (model.rowCount() + 1);

		computeMinMax();
	}

	public final void setModel(TableModel model) {
		this.model = model;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		fitTextSize(cellWidth, cellHeight, model.maxLabelLength());
		// Screen row j shows model row rowCount-1-j, so model row 0 is drawn lowest, just above
		// the header row; with 4 rows, screen row 0 holds model row 3. Each column i is shifted
		// right by one to leave room for the row headers.
		for (int j = 0; j < model.rowCount(); j++) {
			for (int i = 0; i < model.columnCount(); i++) {
				drawCellWithOffset(canvas, (i + 1) * cellWidth, j * cellHeight,
						cellWidth, cellHeight,
						model.cellLabel(i, model.rowCount() - 1 - j),
						model.cellValue(i, model.rowCount() - 1 - j));

			}
		}

		// The text size is refitted for each group because cell labels and each kind of header
		// have their own maximum length.
		fitTextSize(cellWidth, cellHeight, model.columnHeaderLength());
		for (int i = 0; i < model.columnCount(); i++)
			drawCell(canvas, (i + 1) * cellWidth, model.rowCount() * cellHeight,
					cellWidth, cellHeight, model.columnHeader(i));

		fitTextSize(cellWidth, cellHeight, model.rowHeaderLength());
		for (int j = 0; j < model.rowCount(); j++)
			drawCell(canvas, 0, j * cellHeight, cellWidth, cellHeight,
					model.rowHeader(model.rowCount() - 1 - j));

		// The cursor and selection rectangles use the model's column and row numbers directly as
		// grid cell positions, with no header shift or row flip.
		canvas.drawRect(model.cursorColumn() * cellWidth, model.cursorRow()
				* cellHeight, model.cursorColumn() * cellWidth + cellWidth, model
				.cursorRow() * cellHeight + cellHeight, highlightPaint);

		canvas.drawRect(model.selectionStartColumn() * cellWidth, model.selectionStartRow() * cellHeight, model.selectionEndColumn() * cellWidth + cellWidth, model
				.selectionEndRow() * cellHeight + cellHeight, cursorPaint);

		if (disabled)
			canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
	}

	private void drawCell(Canvas canvas, int left, int top, int width, int height,
			String label) {
		// Header cells pass a value of 0, so their fill is the ColorMapper colour for 0 within the
		// current range.
		drawCellWithOffset(canvas, left, top, width, height, label, 0);
	}

	private void drawCellWithOffset(Canvas canvas, int left, int top, int width,
			int height, String label, float value) {
		int rgb[] = ColorMapper.colorFor(value, minValue, maxValue);
		cellPaint.setColor(android.graphics.Color.rgb(rgb[0], rgb[1], rgb[2]));

		canvas.drawRect(left, top, left + width, top + height, cellPaint);
		canvas.drawRect(left, top, left + width, top + height, gridPaint);

		// The baseline sits half the text size below the cell's middle; a 40 px cell at text size
		// 20 puts it 30 px below the top.
		canvas.drawText(label, left + width / 2, top + (height + textPaint.getTextSize()) / 2, textPaint);
	}

	/**
	 * Starts at the cell height and shrinks in steps of 0.5 until a run of maxLength '8'
	 * characters fits within the width less 10 px, stopping at 0.5.
	 */
	private void fitTextSize(float width, float height, int maxLength) {
		float size = height;
		textPaint.setTextSize(size);

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < maxLength; i++)
			sb.append('8');

		while (textPaint.measureText(sb.toString()) > width - 10 && size > 0.5f) {
			size -= 0.5f;
			textPaint.setTextSize(size);
		}
	}

	/**
	 * With no cells the range stays at a minimum of Float.MAX_VALUE and a maximum of
	 * -Float.MAX_VALUE.
	 */
	public final void computeMinMax() {
		minValue = Float.MAX_VALUE;
		maxValue = -Float.MAX_VALUE;

		for (int i = 0; i < model.columnCount(); i++)
			for (int j = 0; j < model.rowCount(); j++) {
				if (model.cellValue(i, j) < minValue)
					minValue = model.cellValue(i, j);
				if (model.cellValue(i, j) > maxValue)
					maxValue = model.cellValue(i, j);
			}

	}

	/**
	 * The result is truncated toward zero: x 250 with 100 px cells gives column 2.
	 */
	private int columnIndexAt(float x) {
		return (int) (x / cellWidth);
	}

	final int rowIndexAt(float y) {
		return (int) (y / cellHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// While disabled, events are consumed without being acted on.
		if (disabled)
			return true;
		
		// The drag runs from touchX/touchY to the current point. A drag that starts in the header
		// column keeps x2 at 0, and one that starts at or below the header row keeps y2 at
		// rowCount.
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			int x1 = columnIndexAt(touchX);
			int y1 = rowIndexAt(touchY);
			int x2 = (x1 > 0) ? columnIndexAt(ev.getX()) : 0;
			int y2 = (y1 < model.rowCount()) ? rowIndexAt(ev.getY())
					: model.rowCount();

			int tempValue;

			// The ends are swapped so setSelection gets x1<=x2 and y1<=y2.
			if (x1 > x2) {
				tempValue = x1;
				x1 = x2;
				x2 = tempValue;
			}

			if (y1 > y2) {
				tempValue = y1;
				y1 = y2;
				y2 = tempValue;
			}

			// dirty is set once a drag covers more than one cell, and it is not cleared here.
			if ((x1 != x2) || (y1 != y2))
				dirty = true;

			model.setSelection(x1, y1, x2, y2);
			invalidate();

			return true;
		} 
		return gestureDetector.onTouchEvent(ev);
	}	
}
