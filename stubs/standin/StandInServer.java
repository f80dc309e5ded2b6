/*
 * Stand-in for the app's own API server (api host https://api.renribex.com/v2/ and site host
 * https://renribex.com/), which can't be had. It runs on 127.0.0.1 for the start command and tests
 * and computes every reply from the class-path resource /standin/data.json and in-memory state.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    static final String[] NETS = {"youtube", "twitter", "twitch", "instagram"};
    static final String[] TIERS = {"bronze", "silver", "gold", "platinum"};
    static final String[] CURRENCIES = {"USD", "CAD", "EUR", "GBP", "JPY", "AUD"};
    static final Map<String, String[]> STAT_KEYS = Map.of(
            "youtube", new String[] {"subscribers", "views", "uploads"},
            "twitter", new String[] {"followers", "following", "tweets"},
            "twitch", new String[] {"followers", "views"},
            "instagram", new String[] {"followers", "following", "media"});
    static final Map<String, String[]> DATA_KEYS = Map.of(
            "youtube", new String[] {"subscribers", "views", "uploads"},
            "twitter", new String[] {"followers", "tweets"},
            "twitch", new String[] {"followers", "views"},
            "instagram", new String[] {"followers", "media"});
    static final String[][] GRADES = {
        {"10", "A+", "#1e9e3a"}, {"4", "A", "#4caf50"}, {"2", "B+", "#8bc34a"}, {"0.5", "B", "#c0ca33"},
        {"0.2", "C+", "#ffb300"}, {"0", "C", "#fb8c00"}, {"-1e9", "D", "#e53935"}};

    static {
        System.setProperty("java.awt.headless", "true");
    }

    final Map<String, String> paidTier = new ConcurrentHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, List<Account>> accounts = new LinkedHashMap<>();
    private final Map<String, Set<String>> tokens = new HashMap<>();
    private final Set<String> guests = new HashSet<>();
    private final JSONObject rates;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    static class User {
        String email;
        String password;
        String displayName;
        String emailProgress;
        int currency;
        final List<Account> favorites = new ArrayList<>();
    }

    static class Account {
        final String net;
        final String username;
        final String name;
        final String color;
        final boolean banner;
        final boolean staff;
        final JSONObject average;
        final LocalDate first;
        final Map<String, long[]> series = new HashMap<>();
        final int days;

        Account(String net, JSONObject o) throws JSONException {
            this.net = net;
            boolean yt = net.equals("youtube");
            username = o.getString(yt ? "channelid" : "username");
            name = o.getString(yt ? "displayname" : "name");
            color = o.getString("color");
            banner = o.optBoolean("banner", false);
            staff = o.optBoolean("isStaff", false);
            average = o.optJSONObject("average");
            first = LocalDate.parse(o.getString("first_date"));
            JSONObject s = o.getJSONObject("series");
            int n = -1;
            for (String key : STAT_KEYS.get(net)) {
                JSONArray arr = s.getJSONArray(key);
                long[] values = new long[arr.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = arr.getLong(i);
                }
                if (n >= 0 && values.length != n || values.length < 31) {
                    throw new JSONException("bad series length for " + net + "/" + username);
                }
                n = values.length;
                series.put(key, values);
            }
            days = n;
        }

        long at(String key, int day) {
            return series.get(key)[day];
        }

        long last(String key) {
            return at(key, days - 1);
        }

        String main() {
            return net.equals("youtube") ? "subscribers" : "followers";
        }
    }

    static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;
        final String authorization;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            path = ex.getRequestURI().getPath();
            query = parse(ex.getRequestURI().getRawQuery());
            form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            authorization = ex.getRequestHeaders().getFirst("Authorization");
        }

        static Map<String, String> parse(String s) {
            Map<String, String> out = new HashMap<>();
            if (s == null || s.isEmpty()) {
                return out;
            }
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    out.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8),
                            URLDecoder.decode(value, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    // a malformed pair is skipped
                }
            }
            return out;
        }

        String param(String name) {
            String v = form.get(name);
            return v != null ? v : query.get(name);
        }
    }

    StandInServer() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/data.json")) {
            if (in == null) {
                throw new IOException("resource /standin/data.json not found on the class path");
            }
            JSONObject root = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            rates = root.getJSONObject("rates");
            JSONObject nets = root.getJSONObject("accounts");
            for (String net : NETS) {
                List<Account> list = new ArrayList<>();
                JSONArray arr = nets.getJSONArray(net);
                for (int i = 0; i < arr.length(); i++) {
                    list.add(new Account(net, arr.getJSONObject(i)));
                }
                accounts.put(net, list);
            }
            JSONArray arr = root.getJSONArray("users");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                User u = new User();
                u.email = norm(o.getString("email"));
                u.password = o.getString("password");
                u.displayName = o.optString("display_name", "");
                u.currency = o.optInt("currency", 1);
                u.emailProgress = o.isNull("email_progress") ? null : o.getString("email_progress");
                JSONArray favs = o.optJSONArray("favorites");
                for (int j = 0; favs != null && j < favs.length(); j++) {
                    JSONObject f = favs.getJSONObject(j);
                    Account a = find(f.getString("section"), f.getString("username"));
                    if (a == null) {
                        throw new IOException("unknown favourite " + f);
                    }
                    u.favorites.add(a);
                }
                users.put(u.email, u);
            }
        } catch (JSONException e) {
            throw new IOException("bad data file: " + e.getMessage(), e);
        }
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        // started from a daemon thread so that the dispatcher thread inherits daemon status
        Thread starter = new Thread(s.server::start, "standin-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer s = start(port);
        System.out.println("Stand-in API server on http://127.0.0.1:" + s.port());
        new CountDownLatch(1).await();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Object reply;
            try {
                reply = route(new Req(ex));
            } catch (HttpError e) {
                send(ex, e.status, "application/json; charset=UTF-8", error(e.getMessage()));
                return;
            } catch (Exception e) {
                send(ex, 500, "application/json; charset=UTF-8", error("internal error: " + e));
                return;
            }
            if (reply instanceof byte[]) {
                send(ex, 200, "image/png", (byte[]) reply);
            } else if (reply instanceof String) {
                send(ex, 200, "text/html; charset=UTF-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] error(String message) {
        try {
            return new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return "{\"error\":\"error\"}".getBytes(StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private synchronized Object route(Req r) throws Exception {
        String p = r.path;
        if (p.startsWith("/v2/")) {
            return api(r, p.substring(4));
        }
        if (p.equals("/forgotpw")) {
            need(r, "POST");
            return forgotPassword(r);
        }
        String[] parts = p.split("/");
        if (parts.length == 5 && parts[1].equals("img") && (parts[2].equals("avatar") || parts[2].equals("banner"))
                && parts[4].endsWith(".png")) {
            need(r, "GET");
            return image(parts[2].equals("banner"), parts[3], parts[4].substring(0, parts[4].length() - 4));
        }
        throw new HttpError(404, "not found");
    }

    private Object api(Req r, String p) throws Exception {
        switch (p) {
            case "bridge":
                need(r, "POST");
                return bridge(r);
            case "auth/guest":
                need(r, "POST");
                String id = newId();
                guests.add(id);
                return new JSONObject().put("id", id);
            case "favorites/list":
                need(r, "GET");
                return favoritesList(user(r));
            case "favorites/check":
            case "favorites/toggle":
                need(r, "POST");
                // a guest's check carries its id; a guest has no favourites
                if (p.endsWith("check") && guests.contains(r.authorization)) {
                    return new JSONObject().put("favorite", false);
                }
                return favorite(r, user(r), p.endsWith("toggle"));
            case "settings/progress_reports":
                need(r, "PUT");
                User u = user(r);
                u.emailProgress = u.emailProgress == null ? "weekly" : null;
                return new JSONObject().put("frequency", u.emailProgress == null ? JSONObject.NULL : u.emailProgress);
            case "settings/currency":
                need(r, "POST");
                return currency(r, user(r));
            case "search":
                need(r, "GET");
                return search(r.param("query"));
            default:
                String[] parts = p.split("/");
                if (parts.length == 2 && accounts.containsKey(parts[0]) && parts[1].equals("statistics")) {
                    need(r, "GET");
                    return statistics(r, parts[0]);
                }
                throw new HttpError(404, "not found");
        }
    }

    private static void need(Req r, String method) throws HttpError {
        if (!r.method.equals(method)) {
            throw new HttpError(405, "method not allowed");
        }
    }

    private String newId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String norm(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private User user(Req r) throws HttpError {
        String email;
        String token;
        if (r.authorization != null) {
            int i = r.authorization.indexOf("::");
            if (i < 0) {
                throw new HttpError(403, "malformed Authorization header");
            }
            email = r.authorization.substring(0, i);
            token = r.authorization.substring(i + 2);
        } else if (r.form.containsKey("email") || r.form.containsKey("token")) {
            email = r.form.get("email");
            token = r.form.get("token");
        } else {
            email = r.query.get("email");
            token = r.query.get("token");
        }
        if (empty(email) || empty(token)) {
            throw new HttpError(401, "missing credentials");
        }
        User u = users.get(norm(email));
        Set<String> valid = u == null ? null : tokens.get(u.email);
        if (valid == null || !valid.contains(token.trim())) {
            throw new HttpError(403, "invalid credentials");
        }
        return u;
    }

    private void viewer(Req r) throws HttpError {
        String guest = r.query.get("guest");
        if (guest == null) {
            user(r);
        } else if (!guests.contains(guest)) {
            throw new HttpError(403, "unknown guest");
        }
    }

    private JSONObject bridge(Req r) throws Exception {
        String password = r.form.get("password");
        if (password != null) {
            User u = users.get(norm(r.form.get("email")));
            if (u == null || !u.password.equals(password)) {
                throw new HttpError(401, "wrong email or password");
            }
            String token = newId();
            tokens.computeIfAbsent(u.email, k -> new HashSet<>()).add(token);
            return new JSONObject().put("token", token);
        }
        User u = user(r);
        JSONObject settings = new JSONObject()
                .put("display_name", u.displayName)
                .put("email_progress", u.emailProgress == null ? JSONObject.NULL : u.emailProgress)
                .put("currency", u.currency);
        JSONObject premium = new JSONObject();
        String tier = paidTier.get(u.email);
        for (String t : TIERS) {
            premium.put(t, new JSONObject().put("active", t.equalsIgnoreCase(tier)));
        }
        JSONObject rateOut = new JSONObject();
        for (String c : CURRENCIES) {
            rateOut.put(c, rates.getString(c));
        }
        return new JSONObject()
                .put("id", new JSONObject().put("email", u.email).put("settings", settings))
                .put("premium", premium)
                .put("conversions", new JSONObject().put("rates", rateOut));
    }

    private static String avatar(Account a) {
        return "https://renribex.com/img/avatar/" + a.net + "/" + a.username + ".png";
    }

    private static String str(long n) {
        return Long.toString(n);
    }

    private JSONArray favoritesList(User u) throws JSONException {
        JSONArray out = new JSONArray();
        for (Account a : u.favorites) {
            JSONObject data = new JSONObject().put("name", a.name).put("avatar", avatar(a));
            for (String key : DATA_KEYS.get(a.net)) {
                data.put(key, str(a.last(key)));
            }
            JSONArray growth = new JSONArray();
            for (int d = a.days - 3; d < a.days; d++) {
                growth.put(new JSONObject().put(a.main(), str(a.at(a.main(), d))));
            }
            out.put(new JSONObject().put("section", a.net).put("username", a.username).put("data", data)
                    .put("growth", growth));
        }
        return out;
    }

    private JSONObject favorite(Req r, User u, boolean toggle) throws Exception {
        String username = r.param("username");
        String section = r.param("section");
        if (empty(username) || empty(section)) {
            throw new HttpError(400, "username and section are required");
        }
        Account a = find(section.trim().toLowerCase(Locale.ROOT), username);
        if (a == null) {
            throw new HttpError(404, "unknown account");
        }
        if (toggle && !u.favorites.remove(a)) {
            u.favorites.add(a);
        }
        return new JSONObject().put("favorite", u.favorites.contains(a));
    }

    private JSONObject currency(Req r, User u) throws Exception {
        int c;
        try {
            c = Integer.parseInt(String.valueOf(r.param("currency")).trim());
        } catch (NumberFormatException e) {
            c = 0;
        }
        if (c < 1 || c > CURRENCIES.length) {
            throw new HttpError(400, "currency must be 1-" + CURRENCIES.length);
        }
        u.currency = c;
        return new JSONObject().put("currency", c);
    }

    private Account find(String net, String name) {
        List<Account> list = accounts.get(net);
        if (list == null || name == null) {
            return null;
        }
        String n = name.trim();
        if (n.startsWith("@")) {
            n = n.substring(1);
        }
        for (Account a : list) {
            if (a.username.equalsIgnoreCase(n)) {
                return a;
            }
        }
        for (Account a : list) {
            if (net.equals("youtube") && a.name.equalsIgnoreCase(n)) {
                return a;
            }
        }
        return null;
    }

    private JSONObject search(String query) throws JSONException {
        JSONArray results = new JSONArray();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (String net : NETS) {
            for (Account a : accounts.get(net)) {
                if (q.isEmpty() || results.length() >= 25) {
                    break;
                }
                if (!a.name.toLowerCase(Locale.ROOT).contains(q) && !a.username.toLowerCase(Locale.ROOT).contains(q)) {
                    continue;
                }
                JSONObject o = new JSONObject().put("type", net).put("displayname", a.name).put("avatar", avatar(a))
                        .put(a.main(), str(a.last(a.main())));
                o.put(net.equals("youtube") ? "channelid" : "username", a.username);
                results.put(o);
            }
        }
        return new JSONObject().put("results", results);
    }

    private List<Account> ranked(String net) {
        List<Account> list = new ArrayList<>(accounts.get(net));
        list.sort((x, y) -> Long.compare(y.last(y.main()), x.last(x.main())));
        return list;
    }

    private JSONObject statistics(Req r, String net) throws Exception {
        viewer(r);
        String query = r.query.get("query");
        if ("top".equals(query)) {
            return top(r, net);
        }
        boolean future = "future".equals(query);
        if (!"statistics".equals(query) && !(future && net.equals("twitter"))) {
            throw new HttpError(400, "unsupported query");
        }
        String username = r.query.get("username");
        if (empty(username)) {
            throw new HttpError(400, "username is required");
        }
        Account a = find(net, username);
        if (a == null) {
            throw new HttpError(404, "unknown user");
        }
        JSONObject design = new JSONObject().put("picture", avatar(a))
                .put("banner", a.banner ? "https://renribex.com/img/banner/" + net + "/" + a.username + ".png" : "")
                .put("color", a.color);
        JSONObject user = new JSONObject().put("username", a.username).put("full_name", a.name)
                .put("isStaff", a.staff).put("design", design);
        JSONArray stats = new JSONArray();
        for (int d = a.days - 1; d >= 0; d--) {
            JSONObject day = new JSONObject().put("date", a.first.plusDays(d).toString());
            for (String key : STAT_KEYS.get(net)) {
                day.put(key, str(a.at(key, d)));
            }
            stats.put(day);
        }
        JSONObject out = new JSONObject()
                .put("status", new JSONObject().put("response", 200).put("message", "OK"))
                .put("user", user).put("statistics", stats);
        if (net.equals("twitter")) {
            twitterExtras(a, out);
            if (future) {
                out.put("projections", projections(a));
            }
        }
        return out;
    }

    private JSONObject top(Req r, String net) throws Exception {
        String type = r.query.get("top_type");
        if (type != null && !type.equals("mostsubscribers")) {
            throw new HttpError(400, "unsupported top_type");
        }
        JSONArray result = new JSONArray();
        for (Account a : ranked(net)) {
            if (result.length() >= 50) {
                break;
            }
            JSONObject o = new JSONObject();
            switch (net) {
                case "youtube":
                    o.put("displayname", a.name).put("subscribers", str(a.last("subscribers")))
                            .put("vidviews", str(a.last("views"))).put("channelid", a.username);
                    break;
                case "twitter":
                    o.put("name", a.name).put("username", a.username).put("followers", str(a.last("followers")))
                            .put("statuses", str(a.last("tweets")));
                    break;
                case "twitch":
                    o.put("username", a.username).put("followers", str(a.last("followers")))
                            .put("views", str(a.last("views")));
                    break;
                default:
                    o.put("username", a.username).put("followers", str(a.last("followers")))
                            .put("media", str(a.last("media")));
            }
            result.put(o);
        }
        return new JSONObject().put("result", result);
    }

    private void twitterExtras(Account a, JSONObject out) throws JSONException {
        long now = a.last("followers");
        long before = a.at("followers", a.days - 31);
        double percent = before <= 0 ? 0 : (now - before) * 100.0 / before;
        String[] grade = GRADES[GRADES.length - 1];
        for (String[] g : GRADES) {
            if (percent >= Double.parseDouble(g[0])) {
                grade = g;
                break;
            }
        }
        int rank = ranked("twitter").indexOf(a) + 1;
        out.put("rank", new JSONObject()
                .put("grade", "<span style=\"color:" + grade[2] + ";\">" + grade[1] + "</span>")
                .put("raw", new JSONObject().put("grade", grade[1]).put("rank", str(rank))));
        JSONObject avg = a.average == null ? new JSONObject() : a.average;
        out.put("average", new JSONObject().put("retweets", str(avg.optLong("retweets", 0)))
                .put("favourites", str(avg.optLong("favourites", 0))));
    }

    private JSONArray projections(Account a) throws JSONException {
        JSONArray out = new JSONArray();
        int last = a.days - 1;
        double followersPerDay = (a.at("followers", last) - a.at("followers", last - 30)) / 30.0;
        double tweetsPerDay = (a.at("tweets", last) - a.at("tweets", last - 30)) / 30.0;
        if (followersPerDay <= 0) {
            return out;
        }
        LocalDate newest = a.first.plusDays(last);
        for (int k = 1; k <= 30; k++) {
            out.put(new JSONObject().put("date", newest.plusDays(k).toString())
                    .put("followers", str(Math.round(a.at("followers", last) + k * followersPerDay)))
                    .put("tweets", str(Math.round(a.at("tweets", last) + k * tweetsPerDay))));
        }
        return out;
    }

    private String forgotPassword(Req r) throws HttpError {
        String email = r.form.get("dashboard_email");
        if (empty(email)) {
            throw new HttpError(400, "dashboard_email is required");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Password reset</title></head><body>"
                + "<p>If an account exists for that address, an email with a link to reset the password has been sent."
                + "</p></body></html>";
    }

    private byte[] image(boolean banner, String net, String username) throws Exception {
        Account a = find(net, username);
        if (a == null || !a.username.equalsIgnoreCase(username) || banner && !a.banner) {
            throw new HttpError(404, "no such image");
        }
        int rgb = Integer.parseInt(a.color.substring(1), 16);
        if (banner) {
            rgb = (((rgb >> 16) & 0xff) * 6 / 10) << 16 | (((rgb >> 8) & 0xff) * 6 / 10) << 8 | (rgb & 0xff) * 6 / 10;
        } else {
            // Avatars take a lighter tint, so they stand out on a header of the account's colour.
            rgb = (((rgb >> 16) & 0xff) + 255) / 2 << 16 | (((rgb >> 8) & 0xff) + 255) / 2 << 8 | ((rgb & 0xff) + 255) / 2;
        }
        int w = banner ? 480 : 96;
        int h = banner ? 120 : 96;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
