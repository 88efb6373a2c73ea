// Stand-in for com.trevorpage.tpsvg.SVGFlyweightFactory of the tpsvg library (not served): parses each
// named SVG once and hands out the same SVGParserRenderer for that name afterwards.
package com.trevorpage.tpsvg;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SVGFlyweightFactory {
    private static final SVGFlyweightFactory INSTANCE = new SVGFlyweightFactory();

    private final Map<String, SVGParserRenderer> documents = new HashMap<>();

    public static SVGFlyweightFactory getInstance() {
        return INSTANCE;
    }

    /** The stream is read and closed only when the name is not cached yet. */
    public synchronized SVGParserRenderer get(InputStream stream, String name, Context context) {
        SVGParserRenderer renderer = documents.get(name);
        if (renderer == null) {
            renderer = new SVGParserRenderer(context, stream);
            documents.put(name, renderer);
        }
        try {
            stream.close();
        } catch (IOException e) {
            // nothing left to read from it
        }
        return renderer;
    }
}
