/*
 * Turns touch events into moving and resizing dashboard items through a state machine. A touch on
 * a component moves it. A second touch on the same item resizes it from its bottom-right corner. A
 * touch on another component starts a new move. A touch on empty space clears the selection. Each
 * state reads and writes the controller's fields, and the target is used through a cast to
 * DashboardController.
 */
package com.elleren.touch;

import android.view.MotionEvent;

import com.elleren.dashboard.button.GaugeBase;
import com.elleren.dashboard.editor.DashboardController;

/**
 * MotionEvent handling for a hit-target drag&resize operation
 *
 * @param <T> Type of the draggable items, e.g. gauges
 */
public class DragController<T> {
	private final DragTarget<T> target;
	private DragState state;
	/**
	 * The item being moved or resized. Only entering IDLE through setState clears it.
	 */
	private T dragged;
	private Bounds bounds;
	/**
	 * Distance from the touch to the anchored corner, subtracted from every later event so the
	 * item does not jump. For example, a touch at (120, 80) on bounds with left 100 and top 50
	 * gives (20, 30), and a move to (200, 100) calls dragTo(180, 70).
	 */
	private float offsetX;
	private float offsetY;

	public DragController(DragTarget<T> target) {
		this.target = target;
		this.state = DragState.IDLE;
	}

	/**
	 * Only IDLE overrides clearDragged, so only entering IDLE forgets the item.
	 */
	static void setState(DragController controller, DragState newState) {
		controller.state = newState;
		newState.clearDragged(controller);

	}

	/** Called from onTouchEvent() */
	public boolean onTouchEvent(MotionEvent event) {
		// Uses getAction unmasked, so other action values, such as events for additional pointers,
		// return false.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				return state.onDown(event, this);
			case MotionEvent.ACTION_MOVE:
				return state.onMove(event, this);
			case MotionEvent.ACTION_UP:
				return state.onUp(event, this);
			case MotionEvent.ACTION_CANCEL:
				// A cancel ends the gesture like a release, so the current step is completed.
				return state.onUp(event, this);
		}
		return false;
	}

	/** Reset to initial state */
	public void reset() {
		// Unlike setState, this skips clearDragged, so dragged, bounds and offsets are kept.
		this.state = DragState.IDLE;
	}

	private enum DragState {
		IDLE {
			@Override
			public <T> boolean onDown(MotionEvent event, DragController<T> context) {
				// A target that is not a DashboardController makes this cast throw a
				// ClassCastException.
				GaugeBase testhit = ((DashboardController) context.target).findComponentAt(event.getX(), event.getY());

				if (testhit != null) {
					context.dragged = (T) testhit;
					context.bounds = ((DashboardController) context.target).getObjectBounds(context.dragged);
					context.offsetX = event.getX() - context.bounds.left;
					context.offsetY = event.getY() - context.bounds.top;
					setState(context, MOVE);
				}
				// Returns true even on a miss, so the view keeps receiving the rest of the
				// gesture.
				return true;
			}

			@Override
			public <T> void clearDragged(DragController<T> context) {
				context.dragged = null;
			}
		},
		MOVE {
			@Override
			public <T> boolean onUp(MotionEvent event, DragController<T> context) {
				((DashboardController) context.target).moveTo(context.dragged, event.getX() - context.offsetX, event.getY() - context.offsetY);
				setState(context, AFTER_MOVE);
				return true;
			}

			@Override
			public boolean onMove(MotionEvent event, DragController context) {
				((DashboardController) context.target).dragTo(context.dragged, event.getX() - context.offsetX, event.getY() - context.offsetY);
				return true;
			}
		},
		AFTER_MOVE {
			@Override
			public <T> boolean onDown(MotionEvent event, DragController<T> context) {
				Object selected = ((DashboardController) context.target).findObjectAt(event.getX(), event.getY());
				// Identity comparison: only touching the very item last moved starts a resize.
				boolean moveAllowed = selected != null && selected == context.dragged;
				if (moveAllowed) {
					context.bounds = ((DashboardController) context.target).getObjectBounds(selected);
					// The offset is taken from the bottom-right corner. For example, right 300 and
					// bottom 200 with a touch at (295, 198) give (-5, -2), and a release at (345,
					// 248) calls resize(350, 250).
					context.offsetX = event.getX() - context.bounds.right;
					context.offsetY = event.getY() - context.bounds.bottom;
					setState(context, RESIZE);
					return true;
				}
				GaugeBase testhit = ((DashboardController) context.target).findComponentAt(event.getX(), event.getY());

				if (testhit != null) {
					context.dragged = (T) testhit;
					context.bounds = ((DashboardController) context.target).getObjectBounds(context.dragged);
					context.offsetX = event.getX() - context.bounds.left;
					context.offsetY = event.getY() - context.bounds.top;
					setState(context, MOVE);
					return true;
				}
				((DashboardController) context.target).clearSelection();
				setState(context, IDLE);
				return false;
			}
		},
		RESIZE {
			@Override
			public <T> boolean onMove(MotionEvent event, DragController<T> context) {
				((DashboardController) context.target).selectAndMove(context.dragged, event.getX() - context.offsetX, event.getY() - context.offsetY);
				return true;
			}

			@Override
			public <T> boolean onUp(MotionEvent event, DragController<T> context) {
				((DashboardController) context.target).resize(context.dragged, event.getX() - context.offsetX, event.getY() - context.offsetY);
				setState(context, AFTER_MOVE);
				return true;
			}
		};

		/**
		 * Default handlers accept the event and keep the state. For example, a down event in MOVE
		 * or RESIZE is ignored.
		 */
		public <T> boolean onDown(MotionEvent event, DragController<T> context) {
			return true;
		}

		public <T> boolean onMove(MotionEvent event, DragController<T> context) {
			return true;
		}

		public <T> boolean onUp(MotionEvent event, DragController<T> context) {
			return true;
		}

		public <T> void clearDragged(DragController<T> context) {
		}
	}

	/**
	 * Type of the object receiving the drag events
	 */
	public interface DragTarget<T> {
		Object findObjectAt(float x, float y);

		Bounds getObjectBounds(Object object);

		boolean clearSelection();

		void selectAndMove(Object object, float x, float y);

		void dragTo(Object object, float x, float y);
	}

	/** Bounds of a draggable element */
	public static class Bounds {
		/**
		 * left and top anchor move offsets, and right and bottom anchor resize offsets.
		 */
		private final float left;
		private final float top;
		private final float right;
		private final float bottom;

		public Bounds(float left, float top, float right, float bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}
}
