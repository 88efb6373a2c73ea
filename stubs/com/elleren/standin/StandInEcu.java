// Stand-in for an engine control unit (ECU) at the far end of the app's TCP link
// (burst.SocketConnection): no ECU hardware can be had here. It serves the ECU side of the serial
// protocol on 127.0.0.1 from an INI definition and a page image: signature and version queries,
// page activate, read, CRC32, chunk/value write and burn, and the realtime block, in the old (raw,
// fixed-length) form and, for INIs with messageEnvelopeFormat = msEnvelope_1.0, the new framed
// form (u16 length | payload | u32 CRC32; replies carry a status byte). Raw commands are still
// answered raw in the new form, as the app sends its signature queries unframed. Every answer is
// computed from the state: the pages (RAM), the burned pages (flash) and the clock.
package com.elleren.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

public class StandInEcu implements Closeable {

    /** New-protocol status codes. */
    static final int OK = 0x00, REALTIME_DATA = 0x01, PAGE_DATA = 0x02, BURN_OK = 0x04,
            CRC_MISMATCH = 0x82, UNRECOGNISED = 0x83, OUT_OF_RANGE = 0x84;

    enum Kind { QUERY, VERSION, ACTIVATE, READ, CRC, WRITE, BURN, REALTIME }

    /** A command template from the INI: literal bytes and %<size><letter> slots in wire order. */
    static final class Template {
        final Kind kind;
        final int page;
        final List<Object> parts = new ArrayList<>(); // Byte or Slot

        Template(Kind kind, int page, String text) {
            this.kind = kind;
            this.page = page;
            byte[] b = unescape(text);
            for (int i = 0; i < b.length; i++) {
                if (b[i] == '%' && i < b.length - 1) {
                    int size = 0;
                    while (i + 1 < b.length && b[i + 1] >= '0' && b[i + 1] <= '9') {
                        size = size * 10 + (b[++i] - '0');
                    }
                    if (i + 1 < b.length) {
                        parts.add(new Slot((char) b[++i], size == 0 ? 1 : size));
                    }
                } else {
                    parts.add(b[i]);
                }
            }
        }

        boolean has(char letter) {
            for (Object p : parts) {
                if (p instanceof Slot && ((Slot) p).letter == letter) return true;
            }
            return false;
        }
    }

    static final class Slot {
        final char letter;
        final int size;

        Slot(char letter, int size) {
            this.letter = letter;
            this.size = size;
        }
    }

    /** What a matched command carried. */
    static final class Request {
        Template template;
        int offset = 0;
        int count = -1;
        byte[] data = new byte[0];
    }

    /** A scalar or bit output channel of the realtime block. */
    static final class Channel {
        String name, type;
        int offset, bit = -1;
        double scale = 1, translate = 0;
    }

    private final Map<String, Map<String, List<String>>> ini = new HashMap<>();
    private final List<Template> templates = new ArrayList<>();
    private final List<Channel> channels = new ArrayList<>();
    private final Map<String, double[]> gaugeLimits = new HashMap<>();
    private final byte[][] pages;
    private final byte[][] flash;
    private final byte[][] pageIds;
    private final String signature;
    private final String versionText;
    private final boolean newProtocol;
    private final boolean bigEndian;
    private final int realtimeSize;
    private final long startNanos = System.nanoTime();
    private volatile int activePage;
    private ServerSocket server;
    private volatile Socket client;

    /**
     * @param iniText   the ECU definition
     * @param pageImage the pages' starting contents (each copied, shorter ones padded with zeros);
     *                  null for zeroed pages
     */
    public StandInEcu(String iniText, byte[][] pageImage) {
        parseIni(iniText);
        signature = first("MegaTune", "signature", first("TunerStudio", "signature", ""));
        // The version reply in this stub is always the signature plus a fixed suffix, unlike a
        // real ECU, which reports its own firmware version text.
        versionText = signature + " stand-in";
        newProtocol = "msEnvelope_1.0".equalsIgnoreCase(first("Constants", "messageEnvelopeFormat", ""));
        bigEndian = !"little".equalsIgnoreCase(first("Constants", "endianness", "big"));
        int nPages = Integer.parseInt(first("Constants", "nPages", "0"));
        pages = new byte[nPages][];
        flash = new byte[nPages][];
        pageIds = new byte[nPages][];
        List<String> sizes = values("Constants", "pageSize");
        List<String> ids = values("Constants", "pageIdentifier");
        for (int p = 0; p < nPages; p++) {
            pages[p] = new byte[Integer.parseInt(sizes.get(p).trim())];
            if (pageImage != null && p < pageImage.length && pageImage[p] != null) {
                System.arraycopy(pageImage[p], 0, pages[p], 0, Math.min(pageImage[p].length, pages[p].length));
            }
            flash[p] = pages[p].clone();
            pageIds[p] = p < ids.size() ? unescape(ids.get(p)) : new byte[] {0, (byte) p};
        }

        addTemplate(Kind.QUERY, 0, first("MegaTune", "queryCommand", first("TunerStudio", "queryCommand", "Q")));
        String versionCommand = first("MegaTune", "versionInfo", first("TunerStudio", "versionInfo", ""));
        addTemplate(Kind.VERSION, 0, versionCommand.isEmpty() ? "S" : versionCommand);
        addPageTemplates(Kind.ACTIVATE, "pageActivate");
        addPageTemplates(Kind.READ, "pageReadCommand");
        addPageTemplates(Kind.CRC, "crc32CheckCommand");
        addPageTemplates(Kind.WRITE, "pageChunkWrite");
        addPageTemplates(Kind.WRITE, "pageValueWrite");
        addPageTemplates(Kind.BURN, "burnCommand");
        addTemplate(Kind.REALTIME, 0, first("OutputChannels", "ochGetCommand", ""));
        realtimeSize = Integer.parseInt(first("OutputChannels", "ochBlockSize", "0"));
        parseChannels();
    }

    /** Listens on 127.0.0.1 at a port the system picks and serves one client at a time. */
    public int start() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    client = socket;
                    serve(new BufferedInputStream(socket.getInputStream()), socket.getOutputStream());
                } catch (IOException ignored) {
                    // the client went away or the stand-in was closed
                }
            }
        }, "StandInEcu");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /** @return a copy of page {@code page} as it stands in RAM */
    public synchronized byte[] getPage(int page) {
        return pages[page].clone();
    }

    /** @return a copy of page {@code page} as last burned to flash */
    public synchronized byte[] getBurnedPage(int page) {
        return flash[page].clone();
    }

    @Override
    public void close() throws IOException {
        if (server != null) server.close();
        Socket c = client;
        if (c != null) c.close();
    }

    // ---------------------------------------------------------------- serving

    private void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (newProtocol && raw.size() == 0 && b == 0) {
                // A frame: the high byte of a length below 256 is zero, and no raw command starts so.
                int size = in.read();
                byte[] payload = readFully(in, size);
                byte[] crc = readFully(in, 4);
                CRC32 check = new CRC32();
                check.update(payload);
                if (check.getValue() != toLong(crc, 0, 4, true)) {
                    reply(out, CRC_MISMATCH, new byte[0]);
                    continue;
                }
                Request request = match(payload, payload.length);
                if (request == null) {
                    reply(out, UNRECOGNISED, new byte[0]);
                } else {
                    executeFramed(request, out);
                }
                continue;
            }
            raw.write(b);
            byte[] sofar = raw.toByteArray();
            boolean pending = false;
            Request request = null;
            for (Template t : templates) {
                Request r = new Request();
                int result = match(t, sofar, sofar.length, r);
                if (result == sofar.length) {
                    request = r;
                    break;
                }
                pending |= result == 0;
            }
            if (request != null) {
                raw.reset();
                byte[] answer = execute(request)[1];
                if (answer != null && answer.length > 0) {
                    out.write(answer);
                    out.flush();
                }
            } else if (!pending) {
                raw.reset(); // unknown bytes are dropped, as an ECU ignores them
            }
        }
    }

    private void executeFramed(Request request, OutputStream out) throws IOException {
        byte[][] result = execute(request);
        reply(out, result[0][0] & 0xFF, result[1] != null ? result[1] : new byte[0]);
    }

    /** @return {{status}, data}; data null where the old protocol answers nothing */
    private synchronized byte[][] execute(Request request) {
        Template t = request.template;
        int page = t.has('i') ? t.page : activePage;
        byte[] data = null;
        int status = OK;
        switch (t.kind) {
            case QUERY:
                data = signature.getBytes(StandardCharsets.ISO_8859_1);
                break;
            case VERSION:
                data = versionText.getBytes(StandardCharsets.ISO_8859_1);
                break;
            case ACTIVATE:
                activePage = page;
                break;
            case READ: {
                int count = request.count >= 0 ? request.count : pages[page].length - request.offset;
                if (request.offset + count > pages[page].length) {
                    status = OUT_OF_RANGE;
                } else {
                    data = new byte[count];
                    System.arraycopy(pages[page], request.offset, data, 0, count);
                    status = PAGE_DATA;
                }
                break;
            }
            case CRC: {
                CRC32 crc = new CRC32();
                crc.update(pages[page]);
                data = toBytes(crc.getValue(), 4, true);
                break;
            }
            case WRITE:
                if (request.offset + request.data.length > pages[page].length) {
                    status = OUT_OF_RANGE;
                } else {
                    System.arraycopy(request.data, 0, pages[page], request.offset, request.data.length);
                }
                break;
            case BURN:
                flash[page] = pages[page].clone();
                status = BURN_OK;
                break;
            case REALTIME: {
                byte[] block = realtimeBlock();
                int offset = request.offset;
                int count = request.count >= 0 ? request.count : block.length - offset;
                if (offset + count > block.length) {
                    status = OUT_OF_RANGE;
                } else {
                    data = new byte[count];
                    System.arraycopy(block, offset, data, 0, count);
                    status = REALTIME_DATA;
                }
                break;
            }
        }
        return new byte[][] {{(byte) status}, data};
    }

    /** Writes u16 length | status | data | u32 CRC32(status + data). */
    private static void reply(OutputStream out, int status, byte[] data) throws IOException {
        byte[] body = new byte[data.length + 1];
        body[0] = (byte) status;
        System.arraycopy(data, 0, body, 1, data.length);
        CRC32 crc = new CRC32();
        crc.update(body);
        out.write(toBytes(body.length, 2, true));
        out.write(body);
        out.write(toBytes(crc.getValue(), 4, true));
        out.flush();
    }

    // ---------------------------------------------------------------- matching

    private Request match(byte[] bytes, int length) {
        for (Template t : templates) {
            Request r = new Request();
            if (match(t, bytes, length, r) == length) return r;
        }
        return null;
    }

    /**
     * @return the command's full length once {@code length} bytes cover it, 0 while more bytes
     * are needed, -1 if the bytes can't be this command
     */
    private int match(Template t, byte[] bytes, int length, Request r) {
        r.template = t;
        int pos = 0;
        for (Object part : t.parts) {
            if (part instanceof Byte) {
                if (pos >= length) return 0;
                if (bytes[pos++] != (Byte) part) return -1;
                continue;
            }
            Slot slot = (Slot) part;
            int size = slot.letter == 'v' ? slot.size * Math.max(r.count, 1) : slot.size;
            if (pos + size > length) {
                // a partial page id can already rule this page out
                if (slot.letter == 'i') {
                    for (int i = pos; i < length; i++) {
                        if (i - pos >= pageIds[t.page].length || bytes[i] != pageIds[t.page][i - pos]) return -1;
                    }
                }
                return 0;
            }
            switch (slot.letter) {
                case 'i':
                    for (int i = 0; i < size; i++) {
                        if (i >= pageIds[t.page].length || bytes[pos + i] != pageIds[t.page][i]) return -1;
                    }
                    break;
                case 'o':
                    r.offset = (int) toLong(bytes, pos, size, bigEndian);
                    break;
                case 'c':
                    r.count = (int) toLong(bytes, pos, size, bigEndian);
                    break;
                case 'v':
                    r.data = new byte[size];
                    System.arraycopy(bytes, pos, r.data, 0, size);
                    break;
                default: // 'p': the page number, not checked
                    break;
            }
            pos += size;
        }
        return pos;
    }

    // ---------------------------------------------------------------- realtime data

    /**
     * Each channel shown by a gauge swings between its gauge's limits, each at its own pace;
     * other channels count the seconds since start; bit channels are set.
     */
    private byte[] realtimeBlock() {
        // Every value in this stub is made from the clock and the gauge limits, not measured. A
        // real ECU fills this block from its sensors and calculations, so readings here never
        // follow the tune or any input.
        byte[] block = new byte[realtimeSize];
        double seconds = (System.nanoTime() - startNanos) / 1e9;
        for (int i = 0; i < channels.size(); i++) {
            Channel c = channels.get(i);
            int width = width(c.type);
            if (c.offset + width > block.length) continue;
            if (c.bit >= 0) {
                // Each bit channel is always reported as set in this stub, whereas a real ECU
                // reports each flag's actual state.
                block[c.offset] |= (byte) (1 << c.bit);
                continue;
            }
            double[] limits = gaugeLimits.get(c.name);
            double value = limits == null ? seconds
                    : limits[0] + (limits[1] - limits[0]) * (0.5 + 0.4 * Math.sin(2 * Math.PI * seconds / (4 + i)));
            long raw;
            if (c.type.equals("F32")) {
                raw = Float.floatToIntBits((float) (value / c.scale - c.translate));
            } else {
                raw = Math.round(value / c.scale - c.translate);
                boolean signed = c.type.startsWith("S");
                long max = signed ? (1L << (width * 8 - 1)) - 1 : (1L << (width * 8)) - 1;
                long min = signed ? -(1L << (width * 8 - 1)) : 0;
                raw = Math.max(min, Math.min(max, raw));
            }
            System.arraycopy(toBytes(raw, width, bigEndian), 0, block, c.offset, width);
        }
        return block;
    }

    private static int width(String type) {
        return type.endsWith("08") ? 1 : type.endsWith("16") ? 2 : 4;
    }

    private void parseChannels() {
        Map<String, List<String>> section = ini.getOrDefault("OutputChannels", new HashMap<>());
        for (Map.Entry<String, List<String>> e : section.entrySet()) {
            List<String> v = e.getValue();
            String kind = v.get(0).toLowerCase(Locale.ROOT);
            if (v.size() < 3 || !(kind.equals("scalar") || kind.equals("bits"))) continue;
            Channel c = new Channel();
            c.name = e.getKey();
            c.type = v.get(1).toUpperCase(Locale.ROOT);
            c.offset = Integer.parseInt(v.get(2));
            if (kind.equals("bits")) {
                c.bit = Integer.parseInt(v.get(3).replaceAll("[\\[\\]]", "").split(":")[0]);
            } else {
                c.scale = v.size() > 4 ? Double.parseDouble(v.get(4)) : 1;
                c.translate = v.size() > 5 ? Double.parseDouble(v.get(5)) : 0;
            }
            channels.add(c);
        }
        channels.sort((a, b) -> a.offset - b.offset);
        for (List<String> v : ini.getOrDefault("GaugeConfigurations", new HashMap<>()).values()) {
            if (v.size() >= 5) {
                try {
                    gaugeLimits.put(v.get(0), new double[] {Double.parseDouble(v.get(3)), Double.parseDouble(v.get(4))});
                } catch (NumberFormatException ignored) {
                    // limits given as expressions are left out
                }
            }
        }
    }

    // ---------------------------------------------------------------- INI

    /** Keeps "key = value, value" lines per section; later keys of the same name replace earlier. */
    private void parseIni(String text) {
        Map<String, List<String>> section = new HashMap<>();
        for (String line : text.split("\r?\n")) {
            line = stripComment(line).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                section = ini.computeIfAbsent(line.substring(1, line.length() - 1), k -> new HashMap<>());
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0 || line.substring(eq + 1).trim().startsWith("{")) continue;
            section.put(line.substring(0, eq).trim(), splitValues(line.substring(eq + 1)));
        }
    }

    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') quoted = !quoted;
            if (c == ';' && !quoted) return line.substring(0, i);
        }
        return line;
    }

    private static List<String> splitValues(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' && (i == 0 || text.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString().trim());
        return out;
    }

    private List<String> values(String section, String key) {
        Map<String, List<String>> s = ini.get(section);
        if (s == null) return new ArrayList<>();
        for (Map.Entry<String, List<String>> e : s.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
        }
        return new ArrayList<>();
    }

    private String first(String section, String key, String fallback) {
        List<String> v = values(section, key);
        return v.isEmpty() ? fallback : v.get(0);
    }

    private void addTemplate(Kind kind, int page, String text) {
        if (!text.isEmpty()) templates.add(new Template(kind, page, text));
    }

    /** One template per page; a single value serves every page. */
    private void addPageTemplates(Kind kind, String key) {
        List<String> v = values("Constants", key);
        for (int p = 0; p < pages.length && !v.isEmpty(); p++) {
            addTemplate(kind, p, v.get(Math.min(p, v.size() - 1)));
        }
    }

    /** INI escapes: \xHH, \\, \" and \$tsCanId (CAN id 0). */
    static byte[] unescape(String s) {
        s = s.replace("\\$tsCanId", "\\x00");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if (n == 'x' && i + 2 < s.length()) {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    out.write(n);
                }
            } else {
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- bytes

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int got = 0; got < n; ) {
            int r = in.read(b, got, n - got);
            if (r < 0) throw new IOException("client closed mid-frame");
            got += r;
        }
        return b;
    }

    private static long toLong(byte[] b, int pos, int size, boolean big) {
        long v = 0;
        for (int i = 0; i < size; i++) {
            v = (v << 8) | (b[pos + (big ? i : size - 1 - i)] & 0xFF);
        }
        return v;
    }

    private static byte[] toBytes(long v, int size, boolean big) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[big ? size - 1 - i : i] = (byte) (v >> (8 * i));
        }
        return b;
    }
}
