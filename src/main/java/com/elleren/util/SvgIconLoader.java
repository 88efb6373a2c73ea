/*
 * Loads SVG icons by file name from the svg_icons assets folder and sizes them to the action bar
 * icon height. It caches each drawable in a shared map, so a key is parsed only once after it
 * first loads.
 */
package com.elleren.util;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import com.elleren.CrashLogger;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.trevorpage.tpsvg.SVGDrawable;
import com.trevorpage.tpsvg.SVGParserRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SvgIconLoader {

    public static final int DEFAULT_FLAGS = 0;

    /**
     * This map is accessed only while synchronized on itself, and nothing removes entries.
     */
    private static final Map<String, Drawable> ICON_CACHE = new HashMap<String, Drawable>();

    public static Drawable loadSvgIcon(String key) {
        Drawable drawable;
        // The lock is held through the asset read and SVG parsing. Concurrent calls for different
        // keys therefore wait for each other.
        synchronized (ICON_CACHE) {
            drawable = ICON_CACHE.get(key);
            if (drawable == null) {
                SVGParserRenderer svgResource = null;
                AssetManager assets = ElleRenApplication.getAppContext().getAssets();
                try {
                    svgResource = new SVGParserRenderer(ElleRenApplication.getAppContext(), assets.open("svg_icons/" + key));
                } catch (IOException e) {
                    CrashLogger.logException(e);
                    // Failures are logged and not cached, so a later call for the same key tries
                    // again.
                    return null;
                }
                // The height is fixed by the dimension resource. The width is that height times
                // the ratio width/height; for example, h=48 and a ratio of 2.0 give w=96.
                int h = ElleRenApplication.getAppContext().getResources().
                        getDimensionPixelOffset(R.dimen.actionbar_drawable_icon_height);
                // The float cast keeps the ratio fractional. Without it, integer division of the
                // document sizes would truncate.
                int w = (int) (h * ((float) svgResource.getDocumentWidth() / svgResource.getDocumentHeight()));
                drawable = new SVGDrawable(svgResource,w,h);
                ICON_CACHE.put(key, drawable);
            }
        }
        return drawable;
    }

}
