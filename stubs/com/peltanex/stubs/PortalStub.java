// Stand-in for the field portal's web service (Api/gis/...), which can't be had here.
// A small in-process HTTP server on loopback; its users and photo items come from stubs/portal-data.txt.
// It answers with the codes of com.peltanex.util.Error, issues a token at login and checks it after.
package com.peltanex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class PortalStub {
    private final Map<String, String[]> users = new HashMap<>();        // uid -> {password, PAR code}
    private final Map<String, String> tokens = new HashMap<>();         // uid -> current token
    private final Map<String, List<Map<String, String>>> items = new HashMap<>(); // PAR code -> items
    /** The location locked for each PAR code, as the query sent it. */
    public final Map<String, Map<String, String>> locations = new HashMap<>();
    /** The path and query of every request, in order. */
    public final List<String> requested = new ArrayList<>();
    private final Path uploads;
    private final HttpServer server;

    public PortalStub(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile)) {
            String[] f = line.trim().split("\\s+", 6);
            if (f[0].equals("user")) {
                users.put(f[1], new String[] {f[2], f[3]});
            } else if (f[0].equals("item")) {
                Map<String, String> item = new LinkedHashMap<>();
                item.put("ID", f[2]);
                item.put("PIC_ID", f[3]);
                item.put("PIC_NAME", f[5]);
                item.put("PIC_URL", "");
                item.put("MANADATORY", f[4]);
                item.put("StoragePath", "");
                item.put("Latitude", "");
                item.put("Longitude", "");
                items.computeIfAbsent(f[1], k -> new ArrayList<>()).add(item);
            }
        }
        uploads = Files.createTempDirectory("portal-uploads");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Api/gis/", this::handle);
        server.start();
    }

    /** Base address to set as the app's portal.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The items of a PAR code with what has been uploaded for them. */
    public List<Map<String, String>> items(String parCode) {
        return items.getOrDefault(parCode, List.of());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        requested.add(ex.getRequestURI().toString());
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        parse(ex.getRequestURI().getRawQuery(), q);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
        String name = ex.getRequestURI().getPath().substring("/Api/gis/".length());
        int status = 200;
        String body;
        if (name.equals("Login")) {
            body = login(q);
        } else if (!q.getOrDefault("Token", "").equals(tokens.get(q.getOrDefault("UserName", "")))
                || !q.getOrDefault("PARCode", "").equals(users.get(q.get("UserName"))[1])) {
            status = 401;
            body = message("79.07");
        } else if (name.equals("BindPhoto")) {
            body = bindPhoto(q.get("PARCode"));
        } else {
            String missing = name.equals("Photo") && q.getOrDefault("PIC_URL", "").isEmpty() ? "79.13"
                    : q.getOrDefault("Latitude", "").isEmpty() ? "79.14"
                    : q.getOrDefault("Longitude", "").isEmpty() ? "79.08" : null;
            if (missing != null) {
                status = 400;
                body = message(missing);
            } else if (name.equals("LatitudeLongitudeCoordinate")) {
                locations.put(q.get("PARCode"), q);
                body = message("79.11");
            } else if (name.equals("Photo")) {
                body = photo(q);
                status = body.contains("79.11") ? 200 : 400;
            } else {
                status = 404;
                body = message("79.16");
            }
        }
        System.out.println("portal: " + ex.getRequestMethod() + " " + name + " -> " + status);
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String login(Map<String, String> q) {
        String uid = q.getOrDefault("uid", ""), pwd = q.getOrDefault("pwd", ""), par = q.getOrDefault("PARCode", "");
        if (par.isEmpty()) return message("79.01");
        if (uid.isEmpty()) return message("79.02");
        if (pwd.isEmpty()) return message("79.03");
        String[] user = users.get(uid);
        if (user == null || !user[0].equals(pwd) || !user[1].equals(par)) return message("79.04");
        String token = UUID.randomUUID().toString();
        tokens.put(uid, token);
        return "{\"Message\":\"79.11\",\"UserName\":" + quote(uid) + ",\"Token\":" + quote(token)
                + ",\"PARCode\":" + quote(par) + "}";
    }

    private String bindPhoto(String parCode) {
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, String> item : items(parCode)) {
            sb.append(sb.length() > 1 ? ",{" : "{");
            item.forEach((k, v) -> sb.append(quote(k)).append(':').append(quote(v)).append(','));
            sb.setCharAt(sb.length() - 1, '}');
        }
        return sb.append(']').toString();
    }

    private String photo(Map<String, String> q) throws IOException {
        String prefix = "data:image/jpeg;base64,", pic = q.get("PIC_URL");
        for (Map<String, String> item : items(q.get("PARCode"))) {
            if (item.get("ID").equals(q.get("PIC_ID")) && pic.startsWith(prefix)) {
                byte[] jpeg = Base64.getDecoder().decode(pic.substring(prefix.length()));
                if (jpeg.length < 2 || jpeg[0] != (byte) 0xFF || jpeg[1] != (byte) 0xD8) break;
                Path file = uploads.resolve(q.get("PARCode") + "_" + item.get("ID") + ".jpg");
                Files.write(file, jpeg);
                item.put("PIC_URL", "/Uploads/" + file.getFileName());
                item.put("StoragePath", file.toString());
                item.put("Latitude", q.get("Latitude"));
                item.put("Longitude", q.get("Longitude"));
                return message("79.11");
            }
        }
        return message("79.15");
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String message(String code) {
        return "{\"Message\":\"" + code + "\"}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
