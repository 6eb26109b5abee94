// Stand-in for the app's content servers (content-host.example and vocab-audio.example): a small
// HTTP server on 127.0.0.1 with its own data in stubs/server-data. It answers the news API (POST
// level, minid) and the word API (POST w) by filtering that data, and serves the files under
// stubs/server-data/files; a word-set archive <set>.zip is zipped from the folder <set> on request,
// a folder in it as a folder entry followed by its files.
package com.norvotia.ieltslisteningtest.host;

import com.norvotia.ieltslisteningtest.util.AppUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ContentServer {
    public static final File DATA = new File("stubs/server-data");
    /** The server the app is pointed at, read by the DownloadManager shadow. */
    public static volatile ContentServer running;
    /** "METHOD path body" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    private ContentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server and points the app's URL settings in AppUtils at it. */
    public static ContentServer start() throws Exception {
        ContentServer s = new ContentServer();
        for (Field f : AppUtils.class.getFields())
            if (f.getType() == String.class && String.valueOf(f.get(null)).startsWith("http"))
                f.set(null, s.base() + URI.create((String) f.get(null)).getRawPath());
        running = s;
        return s;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(ex.getRequestMethod() + " " + path + " " + body);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&"))
            if (pair.contains("="))
                form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"),
                        URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        byte[] out;
        try {
            if (path.endsWith("/getnews_v2.php"))
                out = news(Integer.parseInt(form.get("level")), Integer.parseInt(form.get("minid")));
            else if (path.endsWith("/getenword_v2.php"))
                out = word(form.get("w"));
            else
                out = file(new File(DATA, "files" + path));
        } catch (Exception e) {
            out = null;
        }
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private static JSONArray read(String name) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8));
    }

    /** Lessons of the level (level 2 also gives level 1) with newsid >= minid. */
    private static byte[] news(int level, int minId) throws Exception {
        JSONArray all = read("news.json"), found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject lesson = all.getJSONObject(i);
            int l = lesson.getInt("level");
            if ((l == level || level == 2 && l == 1) && lesson.getInt("newsid") >= minId)
                found.put(lesson);
        }
        return found.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * words.json holds WordNet-like tables: senses (sensekey word%..., synsetid), synsets
     * (synsetid, pos, definition) and samples (synsetid, sample). The word's senses give its
     * synsets; the answer lists those synsets, their samples and every sense of them.
     */
    private static byte[] word(String w) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(DATA, "words.json").toPath()), StandardCharsets.UTF_8));
        Set<String> ids = new HashSet<>();
        JSONArray senses = data.getJSONArray("senses");
        for (int i = 0; i < senses.length(); i++) {
            String key = senses.getJSONObject(i).getString("sensekey");
            if (key.substring(0, key.indexOf('%')).equalsIgnoreCase(w.replace(' ', '_')))
                ids.add(senses.getJSONObject(i).getString("synsetid"));
        }
        JSONObject answer = new JSONObject();
        answer.put("meanings", rows(data.getJSONArray("synsets"), ids));
        answer.put("samples", rows(data.getJSONArray("samples"), ids));
        answer.put("synonyms", rows(senses, ids));
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The records of table whose synsetid is in ids, each as a JSON string under "row". */
    private static JSONArray rows(JSONArray table, Set<String> ids) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < table.length(); i++)
            if (ids.contains(table.getJSONObject(i).getString("synsetid")))
                out.put(new JSONObject().put("row", table.getJSONObject(i).toString()));
        return out;
    }

    private static byte[] file(File f) throws IOException {
        if (f.isFile())
            return Files.readAllBytes(f.toPath());
        File dir = new File(f.getPath().replaceAll("\\.zip$", ""));
        if (!f.getName().endsWith(".zip") || !dir.isDirectory())
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File entry : dir.listFiles()) {
                zip.putNextEntry(new ZipEntry(entry.getName() + (entry.isDirectory() ? "/" : "")));
                if (entry.isFile())
                    zip.write(Files.readAllBytes(entry.toPath()));
                zip.closeEntry();
                for (File inner : entry.isDirectory() ? entry.listFiles() : new File[0]) {
                    zip.putNextEntry(new ZipEntry(entry.getName() + "/" + inner.getName()));
                    zip.write(Files.readAllBytes(inner.toPath()));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }
}
