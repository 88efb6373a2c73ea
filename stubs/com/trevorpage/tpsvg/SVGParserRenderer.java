// Stand-in for com.trevorpage.tpsvg.SVGParserRenderer of the tpsvg library (not served): parses an SVG
// document and paints it onto a canvas, the still parts through androidsvg.
// With an ITpsvgController, the elements whose ids start with "_anim" (shapes: path, rect, circle,
// ellipse, line, polygon, polyline; and text) or "_arcparams" (an arc on the bounds of a circle, from
// its startAngle/sweepAngle attributes) are drawn here, one iteration at a time, as the controller
// asks. Their look comes from the plain attributes or the style attribute (fill, stroke,
// stroke-width, font-size, text-anchor); they carry no transform. Private data are the key/value
// attributes of the <data> elements inside <metadata>. A subtree is an element id (e.g. "facegroup").
package com.trevorpage.tpsvg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import androidx.core.graphics.PathParser;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class SVGParserRenderer {
    private static final String TAG = "SVGParserRenderer";
    /** Upper bound of iterations of one animated element. */
    private static final int MAX_ITERATIONS = 400;

    /** Text of an animated text element, as the controller may rewrite it. */
    public static class Textstring {
        /** The text to draw. */
        public final StringBuilder string;
        /** The number of characters the design leaves room for. */
        public final int charLength;

        public Textstring(String text) {
            this.string = new StringBuilder(text);
            this.charLength = text.length();
        }
    }

    /** Null when the document could not be parsed; such a document paints nothing. */
    private Document dom;
    private float documentWidth;
    private float documentHeight;
    private final Map<String, Part> parts = new HashMap<>();
    private final Map<String, String> privateData = new HashMap<>();

    public SVGParserRenderer(Context context, InputStream sourceStream) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = sourceStream.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            dom = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes.toByteArray()));
            SVG whole = SVG.getFromString(serialize(dom));
            documentWidth = whole.getDocumentWidth();
            documentHeight = whole.getDocumentHeight();
            if (documentWidth <= 0 || documentHeight <= 0) {
                RectF viewBox = whole.getDocumentViewBox();
                if (viewBox != null) {
                    documentWidth = viewBox.width();
                    documentHeight = viewBox.height();
                }
            }
            NodeList data = dom.getElementsByTagName("data");
            for (int i = 0; i < data.getLength(); i++) {
                Element e = (Element) data.item(i);
                if (e.getParentNode() != null && "metadata".equals(e.getParentNode().getNodeName())) {
                    privateData.put(e.getAttribute("key"), e.getAttribute("value"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "SVG parse failed", e);
            dom = null;
        }
    }

    public SVGParserRenderer(Context context, int rawResource) {
        this(context, context.getResources().openRawResource(rawResource));
    }

    public int getDocumentWidth() {
        return Math.round(documentWidth);
    }

    public int getDocumentHeight() {
        return Math.round(documentHeight);
    }

    /** Hands every key and value of the document's private data to the controller. */
    public void obtainSVGPrivateData(ITpsvgController controller) {
        for (Map.Entry<String, String> entry : privateData.entrySet()) {
            controller.onSVGPrivateData(entry.getKey(), entry.getValue());
        }
    }

    /** Paints the whole document scaled into the given width and height. */
    public void paintImage(Canvas canvas, int width, int height) {
        paintImage(canvas, null, width, height, null, false, 0);
    }

    /**
     * Paints a subtree (or the whole document when null) scaled into width x height, turned by
     * rotation degrees about the centre; at 90 and 270 degrees width and height swap roles.
     */
    public void paintImage(Canvas canvas, String subtree, int width, int height, ITpsvgController controller,
                           boolean fill, int rotation) {
        if (dom == null || documentWidth <= 0 || documentHeight <= 0) {
            return;
        }
        boolean sideways = rotation == 90 || rotation == 270;
        canvas.save();
        canvas.translate(width / 2f, height / 2f);
        canvas.rotate(rotation);
        canvas.scale((sideways ? height : width) / documentWidth, (sideways ? width : height) / documentHeight);
        canvas.translate(-documentWidth / 2f, -documentHeight / 2f);
        paintDocument(canvas, subtree, controller);
        canvas.restore();
    }

    /**
     * Paints a subtree (or the whole document when null) at the document's own size, or, when
     * width and height are not positive, at that size anyway.
     */
    public void paintImage(Canvas canvas, String subtree, float width, float height, int rotation,
                           ITpsvgController controller, boolean patternTile) {
        int w = width > 0 ? Math.round(width) : getDocumentWidth();
        int h = height > 0 ? Math.round(height) : getDocumentHeight();
        paintImage(canvas, subtree, w, h, controller, false, rotation);
    }

    /** Paints in document coordinates. */
    private void paintDocument(Canvas canvas, String subtree, ITpsvgController controller) {
        Part part = getPart(subtree, controller != null);
        if (part == null) {
            return;
        }
        if (part.still != null) {
            part.still.renderToCanvas(canvas, new RectF(0, 0, documentWidth, documentHeight));
        }
        if (controller == null) {
            return;
        }
        for (Animated a : part.animated) {
            a.paint(canvas, controller);
        }
    }

    private synchronized Part getPart(String subtree, boolean animate) {
        String key = subtree + (animate ? "|anim" : "|still");
        if (parts.containsKey(key)) {
            return parts.get(key);
        }
        Part part = null;
        try {
            Element root = dom.getDocumentElement();
            Element top = subtree == null ? root : findById(root, subtree);
            if (top != null) {
                part = new Part();
                Document copy = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element newRoot = (Element) copy.importNode(root, false);
                copy.appendChild(newRoot);
                if (top == root) {
                    NodeList children = root.getChildNodes();
                    for (int i = 0; i < children.getLength(); i++) {
                        newRoot.appendChild(copy.importNode(children.item(i), true));
                    }
                } else {
                    NodeList defs = root.getElementsByTagName("defs");
                    for (int i = 0; i < defs.getLength(); i++) {
                        newRoot.appendChild(copy.importNode(defs.item(i), true));
                    }
                    newRoot.appendChild(copy.importNode(top, true));
                }
                if (animate) {
                    List<Element> found = new ArrayList<>();
                    collectAnimated(newRoot, found);
                    for (Element e : found) {
                        part.animated.add(new Animated(e));
                        e.getParentNode().removeChild(e);
                    }
                }
                part.still = SVG.getFromString(serialize(copy));
            }
        } catch (Exception e) {
            Log.e(TAG, "SVG subtree " + subtree + " failed", e);
            part = null;
        }
        parts.put(key, part);
        return part;
    }

    private static Element findById(Element element, String id) {
        if (id.equals(element.getAttribute("id"))) {
            return element;
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                Element found = findById((Element) children.item(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectAnimated(Element element, List<Element> found) {
        String id = element.getAttribute("id");
        if (id.startsWith("_anim") || id.startsWith("_arcparams")) {
            found.add(element);
            return;
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                collectAnimated((Element) children.item(i), found);
            }
        }
    }

    private static String serialize(Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }

    /** The still content of a subtree and its animated elements, in document order. */
    private static class Part {
        SVG still;
        final List<Animated> animated = new ArrayList<>();
    }

    private static class Animated {
        private final String id;
        private final String tag;
        private final Map<String, String> style = new HashMap<>();
        private final Path path = new Path();
        private final RectF bounds = new RectF();
        private final String text;
        private final float x;
        private final float y;
        private final float startAngle;
        private final float sweepAngle;

        Animated(Element e) {
            id = e.getAttribute("id");
            tag = e.getTagName();
            String[] names = {"fill", "stroke", "stroke-width", "font-size", "text-anchor", "font-weight"};
            for (String name : names) {
                if (e.hasAttribute(name)) {
                    style.put(name, e.getAttribute(name));
                }
            }
            for (String decl : e.getAttribute("style").split(";")) {
                int colon = decl.indexOf(':');
                if (colon > 0) {
                    style.put(decl.substring(0, colon).trim(), decl.substring(colon + 1).trim());
                }
            }
            x = number(e, "x");
            y = number(e, "y");
            startAngle = number(e, "startAngle");
            sweepAngle = number(e, "sweepAngle");
            text = "text".equals(tag) ? e.getTextContent().trim() : null;
            switch (tag) {
                case "path":
                    Path parsed = PathParser.createPathFromPathData(e.getAttribute("d"));
                    if (parsed != null) {
                        path.set(parsed);
                    }
                    break;
                case "rect":
                    path.addRect(x, y, x + number(e, "width"), y + number(e, "height"), Path.Direction.CW);
                    break;
                case "circle": {
                    float r = number(e, "r");
                    bounds.set(number(e, "cx") - r, number(e, "cy") - r, number(e, "cx") + r, number(e, "cy") + r);
                    path.addOval(bounds, Path.Direction.CW);
                    break;
                }
                case "ellipse":
                    bounds.set(number(e, "cx") - number(e, "rx"), number(e, "cy") - number(e, "ry"),
                            number(e, "cx") + number(e, "rx"), number(e, "cy") + number(e, "ry"));
                    path.addOval(bounds, Path.Direction.CW);
                    break;
                case "line":
                    path.moveTo(number(e, "x1"), number(e, "y1"));
                    path.lineTo(number(e, "x2"), number(e, "y2"));
                    break;
                case "polygon":
                case "polyline": {
                    String[] p = e.getAttribute("points").trim().split("[\\s,]+");
                    for (int i = 0; i + 1 < p.length; i += 2) {
                        if (i == 0) {
                            path.moveTo(Float.parseFloat(p[i]), Float.parseFloat(p[i + 1]));
                        } else {
                            path.lineTo(Float.parseFloat(p[i]), Float.parseFloat(p[i + 1]));
                        }
                    }
                    if ("polygon".equals(tag)) {
                        path.close();
                    }
                    break;
                }
                default:
                    break;
            }
            if (bounds.isEmpty()) {
                path.computeBounds(bounds, true);
            }
        }

        private static float number(Element e, String name) {
            try {
                return Float.parseFloat(e.getAttribute(name).replace("px", ""));
            } catch (NumberFormatException ex) {
                return 0;
            }
        }

        private Paint paint(String colourKey, Paint.Style paintStyle, String defaultColour) {
            String colour = style.containsKey(colourKey) ? style.get(colourKey) : defaultColour;
            if (colour == null || colour.equals("none")) {
                return null;
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(paintStyle);
            try {
                paint.setColor(parseColour(colour));
            } catch (IllegalArgumentException ex) {
                paint.setColor(Color.BLACK);
            }
            if (style.containsKey("stroke-width")) {
                paint.setStrokeWidth(numberOf(style.get("stroke-width"), 1));
            }
            paint.setTextSize(numberOf(style.get("font-size"), 16));
            if ("bold".equals(style.get("font-weight"))) {
                paint.setFakeBoldText(true);
            }
            String anchor = style.get("text-anchor");
            paint.setTextAlign("middle".equals(anchor) ? Paint.Align.CENTER
                    : "end".equals(anchor) ? Paint.Align.RIGHT : Paint.Align.LEFT);
            return paint;
        }

        private static float numberOf(String value, float otherwise) {
            try {
                return value == null ? otherwise : Float.parseFloat(value.replace("px", ""));
            } catch (NumberFormatException ex) {
                return otherwise;
            }
        }

        private static int parseColour(String colour) {
            if (colour.length() == 4 && colour.charAt(0) == '#') {
                colour = "#" + colour.charAt(1) + colour.charAt(1) + colour.charAt(2) + colour.charAt(2)
                        + colour.charAt(3) + colour.charAt(3);
            }
            return Color.parseColor(colour);
        }

        void paint(Canvas canvas, ITpsvgController controller) {
            Paint fill = paint("fill", Paint.Style.FILL, "#000000");
            Paint stroke = paint("stroke", Paint.Style.STROKE, null);
            // The controller may recolour either paint, so both exist while it runs.
            Paint fillArg = fill != null ? fill : new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint strokeArg = stroke != null ? stroke : new Paint(Paint.ANTI_ALIAS_FLAG);
            strokeArg.setStyle(Paint.Style.STROKE);
            canvas.save();
            if (id.startsWith("_arcparams")) {
                Path arc = new Path();
                controller.arcParams(id, arc, startAngle, sweepAngle, new RectF(bounds));
                canvas.drawPath(arc, strokeArg);
            } else if (text != null) {
                Matrix matrix = new Matrix();
                Textstring textstring = new Textstring(text);
                for (int i = 0; i < MAX_ITERATIONS; i++) {
                    matrix.reset();
                    boolean more = controller.animTextElement(id, i, matrix, strokeArg, fillArg, textstring, x, y);
                    if (i == 0 || more) {
                        canvas.save();
                        canvas.concat(matrix);
                        if (fill != null) {
                            canvas.drawText(textstring.string.toString(), x, y, fillArg);
                        }
                        canvas.restore();
                    }
                    if (!more) {
                        break;
                    }
                }
            } else {
                Matrix matrix = new Matrix();
                for (int i = 0; i < MAX_ITERATIONS; i++) {
                    matrix.reset();
                    boolean more = controller.animElement(id, i, path, matrix, strokeArg, fillArg);
                    if (i == 0 || more) {
                        canvas.concat(matrix);
                        if (fill != null) {
                            canvas.drawPath(path, fillArg);
                        }
                        if (stroke != null) {
                            canvas.drawPath(path, strokeArg);
                        }
                    }
                    if (!more) {
                        break;
                    }
                }
            }
            canvas.restore();
        }
    }
}
