/*
 * Extends UIL's BaseImageDownloader so SVG images go through the normal image pipeline. Each URI
 * is opened by the base class; anything not ending in ".svg" is returned untouched, while an SVG
 * is parsed, drawn onto a bitmap at its document size and re-encoded as PNG bytes.
 */
package com.elleren.svgutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Image downloader that serves any source UIL supports and, for a ".svg" image, renders the SVG
 * document at its own size into a PNG stream that the image decoder can read.
 */
public class SvgImageDownloader extends BaseImageDownloader {

    public SvgImageDownloader(Context context) {
        super(context);
    }

    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException {
        // Only the SVG path closes this stream, in the finally block; other streams go back to the
        // caller still open.
        InputStream in = super.getStream(imageUri, extra);
        // Locale.ENGLISH keeps the lower-casing independent of the device locale, so ".SVG"
        // matches too.
        if (!imageUri.toLowerCase(Locale.ENGLISH).endsWith(".svg")) {
            return in;
        }
        try {
            SVG svg = SVG.getFromInputStream(in);
            float width = svg.getDocumentWidth();
            float height = svg.getDocumentHeight();
            RectF viewBox = svg.getDocumentViewBox();
            // Falls back to the viewBox when the document size is missing or not positive.
            if ((width <= 0 || height <= 0) && viewBox != null) {
                width = viewBox.width();
                height = viewBox.height();
            }
            // Rounds up and keeps at least one pixel: a width of 10.2 gives 11, and 0 with no
            // viewBox gives 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(width)),
                    Math.max(1, (int) Math.ceil(height)), Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The bitmap is freed once its PNG bytes are in the buffer.
            bitmap.recycle();
            return new ByteArrayInputStream(out.toByteArray());
        } catch (SVGParseException e) {
            // A parse failure becomes an IOException, so UIL treats it like a failed download.
            throw new IOException("Unable to parse SVG " + imageUri, e);
        } finally {
            in.close();
        }
    }
}
