/*
 * Pairs a pooled bitmap with the page renderer currently using it. BitmapPool changes both in
 * place when it hands a slot to another page or resizes it.
 */
package com.elleren.dashboard.pager;

import android.graphics.Bitmap;

class PoolEntry {
		private PageRenderer owner;
		private Bitmap bitmap;

		public PoolEntry(PageRenderer owner, Bitmap bitmap) {
			this.owner = owner;
			this.bitmap = bitmap;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public PageRenderer getOwner() {
			return owner;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public void setOwner(PageRenderer owner) {
			this.owner = owner;
		}
		
		
	}
