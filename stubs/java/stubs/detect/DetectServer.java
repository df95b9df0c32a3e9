/*
 * Stand-in for the detection server that com.torvemex.afplib.DetectApi calls (its URL is the
 * system property afplib.api_url). It answers from its own data under stubs/data/detect (the
 * folder is the system property stubs.data.detect): apps.json (the accepted appId/secretKey
 * pairs), catalog.json (the programmes and spots, each with a description of its sound) and
 * schedule.json (what runs on each channel from which time of day).
 *
 * POST /candidates (multipart: appId, secretKey, userId, file part "fingerprint"): the catalog
 * entries ranked by how close the fingerprint is to each entry's reference. References are
 * computed at start from the described sound with the same features as stubs/native/afp.c
 * (16 band energies in dB per hop of 1000 samples at 16 kHz). A score is minus the summed
 * per-band distance in dB (0 is identical; the library queries only scores above -30).
 * POST /detect (type, title, position, channel): the catalog entry with that type and title.
 * POST /channel (channel): the programme running now on that channel, from the schedule.
 * A request without accepted credentials gets 401.
 */
package stubs.detect;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class DetectServer {
    static final int LEVELS = 16;
    static final int HOP = 1000;
    static final int WIN = 2 * HOP;
    static final int NFFT = 2048;
    static final double RATE = 16000.0;
    /** Band values are taken relative to the loudest band of their frame and clamped here. */
    static final double FLOOR = -60.0;
    /** Frames are averaged over this many hops before they are compared. */
    static final int SMOOTH = 4;

    private final HttpServer server;
    private final List<JsonObject> entries = new ArrayList<JsonObject>();
    private final List<double[][]> references = new ArrayList<double[][]>();
    private final JsonObject channels;
    private final JsonArray apps;
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();
    private final Map<String, Map<String, String>> last = new ConcurrentHashMap<String, Map<String, String>>();

    private DetectServer(int port) throws IOException {
        String dir = System.getProperty("stubs.data.detect", "stubs/data/detect");
        for (JsonElement e : read(dir, "catalog.json").getAsJsonArray("entries")) {
            JsonObject entry = e.getAsJsonObject();
            entries.add(entry);
            references.add(smooth(normalize(features(render(entry.getAsJsonObject("sound"))))));
        }
        channels = read(dir, "schedule.json").getAsJsonObject("channels");
        apps = read(dir, "apps.json").getAsJsonArray("apps");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static DetectServer start(int port) throws IOException {
        return new DetectServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many accepted requests reached this path. */
    public int requests(String path) {
        AtomicInteger n = counts.get(path);
        return n == null ? 0 : n.get();
    }

    /** The text fields of the last accepted request to this path. */
    public Map<String, String> lastRequest(String path) {
        return last.get(path);
    }

    private static JsonObject read(String dir, String name) throws IOException {
        byte[] data = Files.readAllBytes(new File(dir, name).toPath());
        return new JsonParser().parse(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject answer;
        int status = 200;
        try {
            Map<String, String> text = new HashMap<String, String>();
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            parse(ex, text, files);
            if (!accepted(text.get("appId"), text.get("secretKey"))) {
                status = 401;
                answer = error("unauthorized");
            } else {
                answer = answer(path, text, files);
                if (answer == null) {
                    status = 404;
                    answer = error("no such path");
                } else {
                    AtomicInteger n = counts.get(path);
                    if (n == null) {
                        counts.putIfAbsent(path, new AtomicInteger());
                        n = counts.get(path);
                    }
                    last.put(path, text);
                    n.incrementAndGet();
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = error(String.valueOf(e.getMessage()));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private boolean accepted(String appId, String secretKey) {
        for (JsonElement e : apps) {
            JsonObject app = e.getAsJsonObject();
            if (app.get("appId").getAsString().equals(appId) && app.get("secretKey").getAsString().equals(secretKey))
                return true;
        }
        return false;
    }

    private JsonObject answer(String path, Map<String, String> text, Map<String, byte[]> files) {
        if (path.equals("/candidates")) {
            byte[] fp = files.get("fingerprint");
            if (fp == null || fp.length == 0 || fp.length % (LEVELS * 8) != 0)
                throw new IllegalArgumentException("bad fingerprint");
            return candidates(fp);
        } else if (path.equals("/detect")) {
            JsonObject o = new JsonObject();
            JsonObject entry = find("title", text.get("title"));
            o.addProperty("detected", entry != null && entry.get("type").getAsString().equals(text.get("type")));
            if (entry != null && o.get("detected").getAsBoolean()) {
                for (String key : new String[] {"title", "subtitle", "url", "image", "type", "code"})
                    o.addProperty(key, entry.get(key).getAsString());
                o.addProperty("event", entry.get("event").getAsBoolean());
            }
            return o;
        } else if (path.equals("/channel")) {
            return programme(text.get("channel"));
        }
        return null;
    }

    private JsonObject find(String key, String value) {
        for (JsonObject entry : entries) {
            if (entry.get(key).getAsString().equals(value))
                return entry;
        }
        return null;
    }

    private JsonObject candidates(byte[] fp) {
        double[][] frames = new double[fp.length / (LEVELS * 8)][LEVELS];
        ByteBuffer buf = ByteBuffer.wrap(fp);
        for (double[] frame : frames) {
            for (int b = 0; b < LEVELS; b++)
                frame[b] = buf.getDouble();
        }
        double[][] probe = smooth(normalize(frames));
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (int i = 0; i < entries.size(); i++) {
            double[][] ref = references.get(i);
            double best = Double.MAX_VALUE;
            int bestOffset = 0;
            for (int o = 0; o < ref.length; o++) {
                double d = 0;
                for (int f = 0; f < probe.length; f++) {
                    double[] r = ref[(o + f) % ref.length];
                    for (int b = 0; b < LEVELS; b++)
                        d += Math.abs(probe[f][b] - r[b]);
                }
                if (d < best) {
                    best = d;
                    bestOffset = o;
                }
            }
            JsonObject entry = entries.get(i);
            JsonObject c = new JsonObject();
            c.addProperty("title", entry.get("title").getAsString());
            c.addProperty("score", -Math.round(best / probe.length * 100) / 100.0);
            c.addProperty("duration", entry.get("duration").getAsDouble());
            c.addProperty("position", bestOffset * HOP / RATE);
            c.addProperty("type", entry.get("type").getAsString());
            c.addProperty("channel", entry.get("channel").getAsString());
            list.add(c);
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(b.get("score").getAsDouble(), a.get("score").getAsDouble());
            }
        });
        JsonArray array = new JsonArray();
        for (JsonObject c : list.subList(0, Math.min(3, list.size())))
            array.add(c);
        JsonObject o = new JsonObject();
        o.add("candidates", array);
        return o;
    }

    private JsonObject programme(String channel) {
        JsonObject o = new JsonObject();
        o.addProperty("channel", channel);
        if (channel == null || !channels.has(channel))
            return o;
        JsonArray slots = channels.getAsJsonArray(channel);
        int now = LocalTime.now().toSecondOfDay();
        // Before the first slot of the day, the day's last slot is still running.
        JsonObject slot = slots.get(slots.size() - 1).getAsJsonObject();
        int start = LocalTime.parse(slot.get("start").getAsString()).toSecondOfDay() - 86400;
        for (JsonElement e : slots) {
            int s = LocalTime.parse(e.getAsJsonObject().get("start").getAsString()).toSecondOfDay();
            if (s <= now) {
                slot = e.getAsJsonObject();
                start = s;
            }
        }
        JsonObject entry = find("code", slot.get("code").getAsString());
        JsonObject p = new JsonObject();
        for (String key : new String[] {"type", "title", "code"})
            p.addProperty(key, entry.get(key).getAsString());
        p.addProperty("position", (double) (now - start));
        p.addProperty("channel", channel);
        o.add("programme", p);
        return o;
    }

    // --- request bodies

    private static void parse(HttpExchange ex, Map<String, String> text, Map<String, byte[]> files) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] data = new byte[body.length + 2];
            data[0] = '\r';
            data[1] = '\n';
            System.arraycopy(body, 0, data, 2, body.length);
            int at = indexOf(data, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length;
                if (start + 2 > data.length || (data[start] == '-' && data[start + 1] == '-'))
                    break;
                int next = indexOf(data, delimiter, start);
                if (next < 0)
                    throw new IllegalArgumentException("unterminated multipart body");
                int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
                String name = attribute(headers, "name");
                byte[] value = Arrays.copyOfRange(data, headerEnd + 4, next);
                if (attribute(headers, "filename") != null)
                    files.put(name, value);
                else
                    text.put(name, new String(value, StandardCharsets.UTF_8));
                at = next;
            }
        } else {
            String form = new String(body, StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getRawQuery();
            if (query != null)
                form = form.isEmpty() ? query : form + "&" + query;
            for (String pair : form.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                text.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int i = headers.indexOf(key);
        if (i < 0)
            i = headers.indexOf(";" + name + "=\"");
        if (i < 0)
            return null;
        int start = i + key.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    // --- references: the same features as stubs/native/afp.c

    /** Two seconds of the described sound: "tones" (Hz, equal parts) or "noise": "white". */
    static double[] render(JsonObject sound) {
        double[] s = new double[(int) RATE * 2];
        if (sound.has("tones")) {
            JsonArray tones = sound.getAsJsonArray("tones");
            for (JsonElement t : tones) {
                double hz = t.getAsDouble();
                for (int i = 0; i < s.length; i++)
                    s[i] += 0.5 / tones.size() * Math.sin(2 * Math.PI * hz * i / RATE);
            }
        } else {
            Random random = new Random(1);
            for (int i = 0; i < s.length; i++)
                s[i] = Math.max(-1, Math.min(1, 0.2 * random.nextGaussian()));
        }
        return s;
    }

    static double[][] features(double[] samples) {
        int[] edges = new int[LEVELS + 1];
        for (int i = 0; i <= LEVELS; i++)
            edges[i] = (int) Math.floor(100.0 * Math.pow(70.0, (double) i / LEVELS) * NFFT / RATE + 0.5);
        int count = samples.length / HOP - 1;
        double[][] frames = new double[Math.max(count, 0)][LEVELS];
        for (int f = 0; f < count; f++) {
            double[] re = new double[NFFT];
            double[] im = new double[NFFT];
            for (int i = 0; i < WIN; i++)
                re[i] = samples[f * HOP + i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (WIN - 1)));
            fft(re, im);
            for (int b = 0; b < LEVELS; b++) {
                double energy = 0;
                for (int k = edges[b]; k < edges[b + 1]; k++)
                    energy += re[k] * re[k] + im[k] * im[k];
                frames[f][b] = 10 * Math.log10(energy + 1e-12);
            }
        }
        return frames;
    }

    private static void fft(double[] re, double[] im) {
        for (int i = 1, j = 0; i < NFFT; i++) {
            int bit = NFFT >> 1;
            for (; (j & bit) != 0; bit >>= 1)
                j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= NFFT; len <<= 1) {
            double ang = -2 * Math.PI / len;
            for (int i = 0; i < NFFT; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(ang * k), wi = Math.sin(ang * k);
                    double xr = re[i + k + len / 2], xi = im[i + k + len / 2];
                    double tr = xr * wr - xi * wi, ti = xr * wi + xi * wr;
                    re[i + k + len / 2] = re[i + k] - tr;
                    im[i + k + len / 2] = im[i + k] - ti;
                    re[i + k] += tr;
                    im[i + k] += ti;
                }
            }
        }
    }

    /** Each band relative to the frame's loudest band, clamped at FLOOR. */
    private static double[][] normalize(double[][] frames) {
        double[][] out = new double[frames.length][LEVELS];
        for (int f = 0; f < frames.length; f++) {
            double max = -Double.MAX_VALUE;
            for (double v : frames[f])
                max = Math.max(max, v);
            for (int b = 0; b < LEVELS; b++)
                out[f][b] = Math.max(frames[f][b] - max, FLOOR);
        }
        return out;
    }

    /** Moving average over SMOOTH frames (fewer when there are fewer frames). */
    private static double[][] smooth(double[][] frames) {
        int n = Math.min(SMOOTH, frames.length);
        double[][] out = new double[frames.length - n + 1][LEVELS];
        for (int f = 0; f < out.length; f++) {
            for (int k = 0; k < n; k++) {
                for (int b = 0; b < LEVELS; b++)
                    out[f][b] += frames[f + k][b] / n;
            }
        }
        return out;
    }
}
