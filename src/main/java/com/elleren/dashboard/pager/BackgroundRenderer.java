/*
 * Paints a page background onto a canvas, then lays a repeating noise texture over the whole area.
 * The background is either a tile pattern or a solid colour. The tile pattern comes from a named
 * SVG asset, rasterized once and cached as a PNG in the local "cache" directory. The noise bitmap
 * is decoded in the constructor and freed by recycle(), after which PageRenderer drops this
 * renderer and builds a new one.
 */
package com.elleren.dashboard.pager;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.elleren.CrashLogger;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.dashboard.editor.DashboardPage;
import com.elleren.dashboard.persistence.DashboardModel;
import com.elleren.file_io.FileManager;
import com.trevorpage.tpsvg.SVGParserRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Renders the page background
 */
public class BackgroundRenderer {

	private static final String TAG = "com.elleren.dashboard.s.d";
	private final BitmapDrawable tileDrawable;
	private final DashboardPage page;

	public BackgroundRenderer(DashboardPage page) {
		this.page = page;
		Bitmap tile = BitmapFactory.decodeResource(ElleRenApplication.getAppContext().getResources(), R.drawable.noise_1);
		tileDrawable = new BitmapDrawable(ElleRenApplication.getAppContext().getResources(), tile);
		// Repeat mode lets the small noise tile fill any bounds passed to draw().
		tileDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	}

	public void recycle() {
		tileDrawable.getBitmap().recycle();
	}

	public void draw(Canvas canvas, int width, int height) {
		// Draw the background tile pattern:
		if (page.getBackgroundType() == DashboardModel.BackgroundType.TILE_PATTERN) {
			String tileName = this.page.getBackgroundResource();
			String tilePath = new File(FileManager.INSTANCE.getLocalDirectory("cache"), tileName + ".png").getAbsolutePath();
			// decodeFile yields null when no cached PNG exists, which triggers rasterizing the SVG
			// asset.
			Bitmap bitmap = BitmapFactory.decodeFile(tilePath);

			if (bitmap == null) {
				// PNG not cached, load and try cache it now
				AssetManager assetManager = ElleRenApplication.getAppContext().getAssets();
				SVGParserRenderer tileSvg = null;
				try {
					tileSvg = new SVGParserRenderer(ElleRenApplication.getAppContext(), assetManager.open("svg_tiles/" + tileName));
					// The raster is sized to the SVG document's own width and height.
					bitmap = Bitmap.createBitmap(tileSvg.getDocumentWidth(), tileSvg.getDocumentHeight(), Bitmap.Config.ARGB_8888);
				} catch (IOException e) {
					Log.e(TAG, "Failed to load SVG tile " + tileName);
					// If the asset cannot be opened, a 128×128 tile filled with dark grey is used
					// instead. It is not cached, so the asset is tried again on the next draw.
					bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
				}

				Canvas tempCanvas = new Canvas(bitmap);
				tempCanvas.save();
				tempCanvas.translate(0, 0);
				if (tileSvg != null) {
					tileSvg.paintImage(tempCanvas, null, 0, 0, 0, null, true);
				} else {
					tempCanvas.drawARGB(255, 20, 20, 20);
				}
				tempCanvas.restore();

				// Only successful SVG rasters are written to the PNG cache.
				if (tileSvg != null) {
					File output = new File(FileManager.INSTANCE.getLocalDirectory("cache"), tileName + ".png");
					try {
						FileOutputStream out = new FileOutputStream(output);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
					} catch (IOException e) {
						CrashLogger.logException(e);
					}
				}

			}

			// A new drawable is built on each call and repeats the tile across width × height.
			BitmapDrawable backDrawable = new BitmapDrawable(ElleRenApplication.getAppContext().getResources(), bitmap);
			backDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			backDrawable.setBounds(0, 0, width, height);
			backDrawable.draw(canvas);
		} else if (page.getBackgroundType() == DashboardModel.BackgroundType.COLOUR) {
			Paint backPaint = new Paint();
			backPaint.setColor(page.getBackgroundColour());
			Rect destRect = new Rect(0, 0, width, height);
			canvas.drawRect(destRect, backPaint);
		}

		// The noise is drawn last, over either background type. If the type is neither, only the
		// noise is drawn.
		this.tileDrawable.setBounds(0, 0, width, height);
		this.tileDrawable.draw(canvas);
	}

}
