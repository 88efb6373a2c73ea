package com.elleren.dashboard.pager;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Simple pool of two bitmaps that is recycled/replaced as the view location
 * moves. Most of the dashboard remains static and only animating gauges need
 * to be redrawn on top of the pool bitmap.
 */
public class BitmapPool {

	private static final String TAG = "com.elleren.dashboard.s.a";
	/**
	 * The pool. The pool size and the threshold distance in obtain() imply that
	 * only two bitmaps will ever be held in simultaneous use.
	 */
	static PoolEntry[] slots = new PoolEntry[2];

	/**
	 * Destroys the bitmaps held by the given owner and frees their slots.
	 */
	static void releaseOwner(PageRenderer owner) {
		// Every slot held by owner is recycled and emptied. Nothing happens if owner holds none.
		for (int i = 0; i < slots.length; i++) {
			PoolEntry entry = slots[i];
			if (entry != null && entry.getOwner() == owner) {
				Log.d(TAG, "Destroying index " + i);
				entry.getBitmap().recycle();
				entry.setBitmap(null);
				entry.setOwner(null);
				slots[i] = null;
			}
		}

	}

	/**
	 * Obtain a pooled bitmap of the given dimensions for the given owner.
	 */
	public static Bitmap obtain(PageRenderer owner, int width, int height) {

		// Special case: If the owner and dimensions are the same, return the
		// existing bitmap for that owner
		for (int i = 0; i < slots.length; i++) {
			PoolEntry entry = slots[i];
			if (entry != null) {
				PageRenderer entryOwner = entry.getOwner();
				if (entryOwner == owner) {
					// Same owner with a different size has its own bitmap resized in place.
					if (width == entry.getBitmap().getWidth() && height == entry.getBitmap().getHeight()) {
						Log.d(TAG, "Returning current assingment at index " + i);
						return entry.getBitmap();
					}
					Log.d(TAG, String.format("Dimensions have changed to %d x %d for index %d", width, height, i));
					entry.getBitmap().recycle();
					entry.setBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
					return entry.getBitmap();
				}
			}
		}

		// Recycle an existing slot. De-assignment ensures that the owner does
		// not continue to try re-use this bitmap while it is being redrawn
		PoolEntry slot = null;
		int index = 0;
		for (int i = 0; i < slots.length; i++) {
			// If the distance between requesting owner and the current owner is
			// greater than 1, use it as a recycling candidate (i.e. if there is
			// someone in the pool two pages away).
			if (slots[i] != null && Math.abs(slots[i].getOwner().getPageIndex() - owner.getPageIndex()) > 1) {
				slot = slots[i];
				index = i;
				break;
			}
		}

		// No current recyclable available, create a new pool entry in the
		// first empty slot, or else in the last slot
		if (slot == null) {
			index = 0;
			// index ends at the first null slot, or at the last slot when all are full; the entry
			// there is replaced.
			for (int i = 0; i < slots.length; i++) {
				index = i;
				if (slots[i] == null) {
					break;
				}
			}
			PoolEntry replaced = slots[index];
			if (replaced != null) {
				replaced.getOwner().onPoolBitmapLost();
				replaced.getBitmap().recycle();
			}
			Log.d(TAG, "Creating index " + index);
			Bitmap poolBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			slots[index] = new PoolEntry(owner, poolBitmap);
			return poolBitmap;
		} else {
			Log.d(TAG, "Recycling for index " + index);

			// Obtain the owner, tell it to release its reference to the bitmap
			PageRenderer previousOwner = slot.getOwner();
			// The previous owner drops its reference and detaches its gauges before the slot
			// changes hands.
			previousOwner.onPoolBitmapLost();
			slot.setOwner(owner);

			// Resize the bitmap if need be
			if (slot.getBitmap().getWidth() != width || slot.getBitmap().getHeight() != height) {
				Log.d(TAG, String.format("Dimensions have changed to %d x %d for index %d", width, height, index));
				// The old owner has already let go of this bitmap, so it can be recycled before
				// the replacement is created.
				slot.getBitmap().recycle();
				slot.setBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
			}

			return slot.getBitmap();
		}
	}
}
