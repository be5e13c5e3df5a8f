/*
 * Stand-in for the reading SDK's cloud (com.dravaren.basesdk talks to it under /sdk/): licence
 * initialisation and activation (always refused), page recognition against a small catalogue of
 * placeholder books, book info and resource zips, app version check with a placeholder apk, and
 * storage of feedback photos, events and behaviour data. Data: stubs/server/data/sdk; uploads:
 * target/stub-server-store/sdk. Protocol: the SDK's SdkClient.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SdkCloud {
    /** Fingerprint grid for page matching, and the finer grid for the fingertip search. */
    private static final int FP = 16, GX = 64, GY = 48;
    /** Largest mean |difference| of normalised fingerprints that still names a page. */
    private static final double MATCH = 0.35;
    /** Grey standard deviation below which a frame is blank. */
    private static final double BLANK_STD = 8;
    /** How much darker than the page a grid cell must be to count as a fingertip. */
    private static final double FINGER_DARKER = 50;

    private final File sdkDir;
    private final File storeDir;
    private final String base;
    private final JsonObject catalogue;
    private final List<Page> pages = new ArrayList<>();
    /** device_id -> latest version its vercheck calls see (/stub/latest), for tests sharing one server. */
    private final Map<String, String> latestFor = new java.util.concurrent.ConcurrentHashMap<>();

    /** A catalogue page with its book and its image's fingerprints. */
    private static final class Page {
        JsonObject book, page;
        double[] fp, grid;
    }

    private SdkCloud(File dataDir, String baseUrl) throws IOException {
        sdkDir = new File(dataDir, "sdk");
        // dataDir is <project>/stubs/server/data
        storeDir = new File(dataDir.getAbsoluteFile().getParentFile().getParentFile().getParentFile(), "target/stub-server-store/sdk");
        base = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        catalogue = JsonParser.parseString(new String(Files.readAllBytes(new File(sdkDir, "catalogue.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement b : catalogue.getAsJsonArray("books")) {
            for (JsonElement p : b.getAsJsonObject().getAsJsonArray("pages")) {
                BufferedImage img = ImageIO.read(new File(sdkDir, p.getAsJsonObject().get("image").getAsString()));
                int w = img.getWidth(), h = img.getHeight();
                int[] grey = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int rgb = img.getRGB(x, y);
                        grey[y * w + x] = (((rgb >> 16) & 255) * 299 + ((rgb >> 8) & 255) * 587 + (rgb & 255) * 114) / 1000;
                    }
                }
                Page page = new Page();
                page.book = b.getAsJsonObject();
                page.page = p.getAsJsonObject();
                page.fp = normalise(grid(grey, w, h, FP, FP));
                page.grid = grid(grey, w, h, GX, GY);
                pages.add(page);
            }
        }
    }

    public static void register(HttpServer server, File dataDir, String baseUrl) {
        final SdkCloud cloud;
        try {
            cloud = new SdkCloud(dataDir, baseUrl);
        } catch (IOException e) {
            throw new IllegalStateException("SDK cloud data unreadable in " + dataDir, e);
        }
        // /stub/latest?device_id=<id>&version=<v>: that device's version checks see <v> as the latest (no version: reset).
        server.createContext("/stub/latest", ex -> {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String v = q.get("version");
            if (v == null || v.isEmpty()) {
                cloud.latestFor.remove(String.valueOf(q.get("device_id")));
            } else {
                cloud.latestFor.put(String.valueOf(q.get("device_id")), v);
            }
            json(ex, answer(0, "ok"));
            ex.close();
        });
        server.createContext("/sdk/", ex -> {
            try {
                cloud.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "application/json", answer(500, "stub error: " + e).toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/sdk/".length());
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        boolean post = "POST".equals(ex.getRequestMethod());
        byte[] body = readAll(ex.getRequestBody());
        if (path.equals("init") && post) {
            json(ex, answer(2001, "licence refused: this stand-in cloud grants no licence"));
        } else if (path.equals("license") && post) {
            json(ex, answer(2002, "activation refused: this stand-in cloud grants no licence"));
        } else if (path.equals("recognize") && post) {
            json(ex, recognize(q, body));
        } else if (path.equals("bookinfo")) {
            json(ex, bookInfo(q.get("security_id")));
        } else if (path.startsWith("res/") && path.endsWith(".zip")) {
            JsonObject book = book(path.substring(4, path.length() - 4));
            if (book == null) {
                json(ex, 404, answer(1003, "book not found"));
            } else {
                send(ex, 200, "application/zip", zip(new File(sdkDir, book.get("resDir").getAsString()),
                        book.get("timestamp").getAsLong() * 1000));
            }
        } else if (path.startsWith("cover/") && path.endsWith(".png")) {
            JsonObject book = book(path.substring(6, path.length() - 4));
            file(ex, book == null ? null : new File(sdkDir, book.get("cover").getAsString()), "image/png");
        } else if (path.equals("vercheck")) {
            json(ex, verCheck(q.get("version"), latestFor.get(String.valueOf(q.get("device_id")))));
        } else if (path.equals("apk/update.apk")) {
            file(ex, new File(sdkDir, catalogue.get("apk").getAsString()), "application/vnd.android.package-archive");
        } else if (path.equals("feedback") && post) {
            if (body.length == 0) {
                json(ex, answer(4, "no photo"));
                return;
            }
            File dir = new File(storeDir, "feedback");
            dir.mkdirs();
            synchronized (this) {
                File f = new File(dir, System.currentTimeMillis() + ".jpg");
                for (int i = 1; f.exists(); i++) {
                    f = new File(dir, System.currentTimeMillis() + "-" + i + ".jpg");
                }
                Files.write(f.toPath(), body);
            }
            json(ex, answer(0, "ok"));
        } else if ((path.equals("event") || path.equals("behavior")) && post) {
            JsonElement data;
            try {
                data = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                data = null;
            }
            if (data == null || data.isJsonNull()) {
                json(ex, answer(4, "body is not JSON"));
                return;
            }
            append(path.equals("event") ? "events.jsonl" : "behavior.jsonl", data.toString());
            json(ex, answer(0, "ok"));
        } else if (path.equals("record")) {
            String openId = q.get("openid") == null ? "" : q.get("openid").replaceAll("[^0-9A-Za-z_-]", "");
            File f = new File(storeDir, "behavior.jsonl");
            long entries = f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8).size() : 0;
            send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>Reading record</h1><p>Reader " + openId
                    + "</p><p>" + entries + " reading reports stored.</p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else {
            json(ex, 404, answer(404, "no such call: " + ex.getRequestMethod() + " /sdk/" + path));
        }
    }

    // ------------------------------------------------------------------ recognition

    private JsonObject recognize(Map<String, String> q, byte[] body) {
        int w = intOf(q.get("w")), h = intOf(q.get("h"));
        if (w <= 0 || h <= 0 || body.length != w * h) {
            return answer(4, "image must be w*h grey bytes");
        }
        int[] grey = new int[w * h];
        double sum = 0, sq = 0;
        for (int i = 0; i < grey.length; i++) {
            grey[i] = body[i] & 255;
            sum += grey[i];
            sq += (double) grey[i] * grey[i];
        }
        double mean = sum / grey.length;
        if (Math.sqrt(Math.max(0, sq / grey.length - mean * mean)) < BLANK_STD) {
            return answer(1000, "page not found");
        }
        double[] fp = normalise(grid(grey, w, h, FP, FP));
        // the hand-picked book first, then the book being read, then every book
        Page best = null;
        for (int pass = 0; pass < 3 && best == null; pass++) {
            int only = pass == 0 ? intOf(q.get("manual_book_id")) : pass == 1 ? intOf(q.get("book_id")) : -1;
            if (pass < 2 && only <= 0) {
                continue;
            }
            double bestDist = MATCH;
            for (Page p : pages) {
                double d = distance(fp, p.fp);
                if ((only <= 0 || p.book.get("bookId").getAsInt() == only) && d <= bestDist) {
                    bestDist = d;
                    best = p;
                }
            }
        }
        if (best == null) {
            return answer(1001, "book");
        }
        Set<Integer> similar = new TreeSet<>();
        for (Page p : pages) {
            if (p.book != best.book && distance(fp, p.fp) <= 2 * MATCH) {
                similar.add(p.book.get("bookId").getAsInt());
            }
        }
        JsonObject page = new JsonObject();
        page.add("bookId", best.book.get("bookId"));
        for (String k : Arrays.asList("pageId", "type", "pagination", "physicalIndex", "extraData")) {
            page.add(k, best.page.get(k));
        }
        JsonObject data = new JsonObject();
        data.add("page", page);
        data.add("book", bookBean(best.book));
        data.add("similarBooks", new Gson().toJsonTree(similar));
        JsonObject brs = new JsonObject();
        brs.add("data", data);
        JsonObject answer = answer(0, "ok");
        answer.add("brs", brs);
        double[] finger = fingertip(grid(grey, w, h, GX, GY), best.grid);
        if (finger != null) {
            JsonObject f = new JsonObject();
            f.add("absolute", points(finger[0] * w, finger[1] * h));
            f.add("relative", points(finger[0], finger[1]));
            answer.add("finger", f);
        }
        return answer;
    }

    /**
     * The darkest small spot that the frame has and the page has not: the grid cell most below
     * the page's (after levelling the brightness), refined to the centroid of the dark cells
     * around it. Relative {x, y}, or null.
     */
    private static double[] fingertip(double[] frame, double[] page) {
        double shift = mean(frame) - mean(page);
        double[] diff = new double[frame.length];
        int min = 0;
        for (int i = 0; i < frame.length; i++) {
            diff[i] = frame[i] - page[i] - shift;
            if (diff[i] < diff[min]) {
                min = i;
            }
        }
        if (diff[min] > -FINGER_DARKER) {
            return null;
        }
        double sx = 0, sy = 0, n = 0;
        for (int y = Math.max(0, min / GX - 3); y <= Math.min(GY - 1, min / GX + 3); y++) {
            for (int x = Math.max(0, min % GX - 3); x <= Math.min(GX - 1, min % GX + 3); x++) {
                double weight = -diff[y * GX + x] - FINGER_DARKER / 2;
                if (weight > 0) {
                    sx += (x + 0.5) * weight;
                    sy += (y + 0.5) * weight;
                    n += weight;
                }
            }
        }
        return new double[]{sx / n / GX, sy / n / GY};
    }

    private static JsonArray points(double x, double y) {
        JsonObject p = new JsonObject();
        p.addProperty("x", Math.round(x * 1000) / 1000.0);
        p.addProperty("y", Math.round(y * 1000) / 1000.0);
        JsonArray a = new JsonArray();
        a.add(p);
        return a;
    }

    /** Mean grey of each cell of a gx x gy grid over the image. */
    private static double[] grid(int[] grey, int w, int h, int gx, int gy) {
        double[] sum = new double[gx * gy];
        int[] count = new int[gx * gy];
        for (int y = 0; y < h; y++) {
            int row = (int) ((long) y * gy / h) * gx;
            for (int x = 0; x < w; x++) {
                int cell = row + (int) ((long) x * gx / w);
                sum[cell] += grey[y * w + x];
                count[cell]++;
            }
        }
        for (int i = 0; i < sum.length; i++) {
            sum[i] = count[i] == 0 ? 0 : sum[i] / count[i];
        }
        return sum;
    }

    /** Zero mean, unit deviation, so lighting does not matter. */
    private static double[] normalise(double[] v) {
        double m = mean(v), sq = 0;
        for (double x : v) {
            sq += (x - m) * (x - m);
        }
        double sd = Math.max(1e-6, Math.sqrt(sq / v.length));
        double[] out = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            out[i] = (v[i] - m) / sd;
        }
        return out;
    }

    private static double distance(double[] a, double[] b) {
        double d = 0;
        for (int i = 0; i < a.length; i++) {
            d += Math.abs(a[i] - b[i]);
        }
        return d / a.length;
    }

    private static double mean(double[] v) {
        double s = 0;
        for (double x : v) {
            s += x;
        }
        return s / v.length;
    }

    // ------------------------------------------------------------------ books and versions

    private JsonObject book(String bookId) {
        for (JsonElement b : catalogue.getAsJsonArray("books")) {
            if (b.getAsJsonObject().get("bookId").getAsString().equals(bookId)) {
                return b.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject bookBean(JsonObject book) {
        JsonObject o = new JsonObject();
        for (String k : Arrays.asList("bookId", "securityId", "bookName", "author", "publisher", "resourceType")) {
            o.add(k, book.get(k));
        }
        o.addProperty("thumbnailCoverImage", base + "sdk/cover/" + book.get("bookId").getAsString() + ".png");
        return o;
    }

    private JsonObject bookInfo(String securityId) {
        for (JsonElement e : catalogue.getAsJsonArray("books")) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("securityId").getAsString().equals(securityId)) {
                JsonObject data = new JsonObject();
                data.add("bookId", b.get("bookId"));
                data.add("name", b.get("bookName"));
                data.add("timestamp", b.get("timestamp"));
                data.addProperty("resourceDownloadURL", base + "sdk/res/" + b.get("bookId").getAsString() + ".zip");
                JsonObject answer = answer(0, "ok");
                answer.add("data", data);
                return answer;
            }
        }
        return answer(1003, "book not found");
    }

    /** Newer than the caller's version: the device's /stub/latest, or the data's. */
    private JsonObject verCheck(String version, String deviceLatest) {
        if (version == null || version.isEmpty()) {
            return answer(4, "no version");
        }
        String latest = deviceLatest != null ? deviceLatest : catalogue.get("latestVersion").getAsString();
        JsonObject data = new JsonObject();
        boolean newer = compareVersions(latest, version) > 0;
        data.addProperty("hasNewVersion", newer);
        data.addProperty("version", latest);
        data.addProperty("downloadUrl", newer ? base + "sdk/apk/update.apk" : "");
        JsonObject answer = answer(0, "ok");
        answer.add("data", data);
        return answer;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? intOf(x[i]) : 0, i < y.length ? intOf(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** The folder's files, flat, every entry dated at the book's timestamp. */
    private static byte[] zip(File dir, long time) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        File[] files = dir.listFiles();
        Arrays.sort(files);
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                if (f.isFile()) {
                    ZipEntry entry = new ZipEntry(f.getName());
                    entry.setTime(time);
                    zip.putNextEntry(entry);
                    zip.write(Files.readAllBytes(f.toPath()));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ plumbing

    private synchronized void append(String name, String line) throws IOException {
        storeDir.mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(storeDir, name), true), StandardCharsets.UTF_8)) {
            w.write(line + "\n");
        }
    }

    private static JsonObject answer(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static void file(HttpExchange ex, File f, String type) throws IOException {
        if (f == null || !f.isFile()) {
            json(ex, 404, answer(404, "not found"));
        } else {
            send(ex, 200, type, Files.readAllBytes(f.toPath()));
        }
    }

    private static void json(HttpExchange ex, JsonObject o) throws IOException {
        json(ex, 200, o);
    }

    private static void json(HttpExchange ex, int status, JsonObject o) throws IOException {
        send(ex, status, "application/json; charset=utf-8", new Gson().toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
