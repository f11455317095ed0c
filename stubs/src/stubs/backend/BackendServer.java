// Stands in for the app's backend server: a small HTTP server on 127.0.0.1 that answers the endpoints
// the app's Api calls (the paths in src/main/java/cyrotec/behoppy/utils/Api.java) from the in-memory Store.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.*;

public class BackendServer {

    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    /** One request: path segments, parameters (query string, form body or multipart), JSON body, files, caller. */
    class Req {
        final String method;
        final String[] seg;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        JSONObject json;
        Store.User user;
        String key;

        Req(HttpExchange ex) throws Exception {
            method = ex.getRequestMethod();
            seg = Arrays.stream(ex.getRequestURI().getRawPath().split("/")).filter(s -> !s.isEmpty())
                    .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toArray(String[]::new);
            form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (type.startsWith("multipart/")) multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            else if (text.startsWith("{")) json = new JSONObject(text);
            else form(text);
            Long id = store.keys.get(String.valueOf(ex.getRequestHeaders().getFirst("api_key")));
            user = id == null ? null : store.users.get(id);
        }

        void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
                params.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }

        void multipart(byte[] b, String boundary) {
            byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), end = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(b, sep, 0);
            while (at >= 0) {
                int head = at + sep.length + 2, body = indexOf(b, end, head), next = indexOf(b, sep, head);
                if (body < 0 || next < 0) break;
                String h = new String(b, head, body - head, StandardCharsets.UTF_8);
                String name = h.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
                byte[] v = Arrays.copyOfRange(b, body + 4, next - 2);
                if (h.contains("filename=")) files.put(name, v);
                else params.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(v, StandardCharsets.UTF_8));
                at = next;
            }
        }

        String p(String k) {
            List<String> v = params.get(k);
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        long num(String k) {
            try {
                return Long.parseLong(p(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        int page() { return (int) Math.max(num("page"), 1); }

        /** A list parameter sent as key, key[] or key[N], repeated or comma-separated. */
        List<String> list(String k) {
            List<String> out = new ArrayList<>();
            params.forEach((name, vs) -> {
                if (name.equals(k) || name.equals(k + "[]") || name.matches(java.util.regex.Pattern.quote(k) + "\\[\\d+]"))
                    for (String v : vs) for (String x : v.split(",")) if (!x.trim().isEmpty()) out.add(x.trim());
            });
            return out;
        }

        Store.User me() {
            if (user == null) throw new Fail(401, "Você precisa entrar com sua conta.");
            return user;
        }

        Store.User viewer() { return user != null ? user : store.users.get(num("user_id")); }
    }

    static int indexOf(byte[] a, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (a[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    static long id(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new Fail(404, "Endereço não encontrado.");
        }
    }

    private final HttpServer server;
    private final Path dir = Paths.get("stubs/backend");
    private final Store store;

    private BackendServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        store = new Store(baseUrl(), dir);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port with fresh state from stubs/backend/seed.json (relative to the working directory). */
    public static BackendServer start() throws Exception {
        return new BackendServer();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Object r;
            Req req = new Req(ex);
            synchronized (store) {
                r = route(req);
            }
            if (r instanceof byte[]) {
                out = (byte[]) r;
                type = out.length > 1 && out[0] == (byte) 0xFF && out[1] == (byte) 0xD8 ? "image/jpeg" : "image/png";
            } else {
                out = r.toString().getBytes(StandardCharsets.UTF_8);
            }
            if (req.key != null) ex.getResponseHeaders().add("api_key", req.key);
        } catch (Fail f) {
            status = f.status;
            out = error(f.getMessage());
        } catch (Exception e) {
            status = 500;
            out = error("Erro no servidor: " + e);
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] error(String msg) {
        return Store.o("result", new JSONArray().put(msg)).toString().getBytes(StandardCharsets.UTF_8);
    }

    private Object route(Req r) throws Exception {
        String[] s = r.seg;
        int n = s.length;
        String a = n > 0 ? s[0] : "", b = n > 1 ? s[1] : "", c = n > 2 ? s[2] : "";
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        JSONObject reply = new JSONObject();
        if (r.method.equals("GET")) {
            if (n == 2 && a.equals("images") && b.matches("[a-z0-9_]+\\.png") && Files.exists(dir.resolve("images").resolve(b)))
                return Files.readAllBytes(dir.resolve("images").resolve(b));
            if (n == 2 && a.equals("uploads") && store.uploads.containsKey(id(b))) return store.uploads.get(id(b));
            if (n == 1 && a.equals("help")) return Store.o("message", store.seed.getString("help"));
            if (n == 1 && a.equals("ranking")) {
                String p = Arrays.asList(Store.PERIODS).contains(r.p("order_by")) ? r.p("order_by") : "yearly";
                List<Store.User> l = store.ranked(p);
                List<JSONObject> out = new ArrayList<>();
                for (Store.User u : Store.page(l, r.page())) out.add(store.ranking(u, p, l.indexOf(u) + 1));
                return Store.o("data", Store.o(p + "_rank", Store.arr(out)));
            }
            if (a.equals("beers") && n == 2 && b.equals("search")) return Store.o("data", store.beerList(store.searchBeers(r.p("query")), r.page(), r.user));
            if (a.equals("beers") && n == 2 && b.equals("popular")) return Store.o("data", store.beerList(store.popular(), r.page(), r.user));
            if (a.equals("beers") && n == 2) return store.beerDetail(store.beer(id(b)), r.viewer());
            if (a.equals("beers") && n == 3 && c.equals("ratings")) return Store.o("comments", store.notes(store.ratings, store.beer(id(b)), r.page(), r.viewer()));
            if (a.equals("beers") && n == 3 && c.equals("reviews")) return Store.o("reviews", store.notes(store.reviews, store.beer(id(b)), r.page(), r.viewer()));
            if (a.equals("users") && n == 2 && b.equals("recommended")) {
                Store.User v = r.user;
                List<Store.User> l = new ArrayList<>(store.ranked("all_time"));
                l.removeIf(u -> u == v || v != null && v.following.contains(u.id));
                return Store.o("data", store.userList(l, r.page(), v));
            }
            if (a.equals("users") && n == 2 && b.equals("search")) return Store.o("data", store.userList(store.searchUsers(r.p("query"), r.user), r.page(), r.user));
            if (a.equals("users") && n == 2 && b.equals("facebook_friends")) {
                Store.User v = r.me();
                List<Store.User> l = new ArrayList<>();
                for (Store.User u : store.users.values()) if (u != v && (v.fb.contains(u.id) || u.fb.contains(v.id))) l.add(u);
                return Store.o("data", store.userList(l, 1, v));
            }
            if (a.equals("users") && n >= 2) {
                Store.User u = store.user(id(b)), v = r.user;
                if (n == 2) return store.profile(u, v);
                if (n == 5 && c.equals("statement")) {
                    r.me();
                    YearMonth m = YearMonth.of((int) id(s[3]), (int) id(s[4]));
                    return Store.o("data", Store.o("events", store.eventList(u, e -> YearMonth.from(e.at.atZone(Store.ZONE)).equals(m), r.page(), v)));
                }
                if (n == 3) switch (c) {
                    case "tasted": return Store.o("tasted", store.beerList(reversed(u.tasted), r.page(), v));
                    case "wanted": return Store.o("wanted", store.beerList(reversed(u.wanted), r.page(), v));
                    case "favorites": return Store.o("favorites", store.beerList(store.rated(u, x -> x.s[0] == 5), r.page(), v));
                    case "rated": return Store.o("rated", store.beerList(store.rated(u, x -> true), r.page(), v));
                    case "reviewed": {
                        List<Long> l = new ArrayList<>();
                        for (Store.Note x : Store.newest(store.reviews, x -> x.user == u.id, x -> x.at)) l.add(x.beer);
                        return Store.o("reviewed", store.beerList(l, r.page(), v));
                    }
                    case "moments": {
                        List<JSONObject> out = new ArrayList<>();
                        for (Store.Post p : Store.page(Store.newest(store.posts, p -> p.user == u.id, p -> p.at), r.page())) out.add(store.post(p, v));
                        return Store.o("data", Store.arr(out));
                    }
                    case "badges": {
                        long cat = r.num("badge_category_id");
                        List<JSONObject> out = new ArrayList<>();
                        for (JSONObject x : store.rows.get("badges").values()) if (cat == 0 || x.optLong("category") == cat) out.add(store.badge(x, u));
                        return Store.o("data", Store.arr(Store.page(out, r.page())));
                    }
                    case "statement":
                        r.me();
                        return store.statement(u);
                    case "events": return Store.o("events", store.eventList(u, e -> true, r.page(), v));
                    case "followers": return Store.o("data", store.userList(store.followers(u), r.page(), v));
                    case "following": {
                        List<Store.User> l = new ArrayList<>();
                        for (long f : u.following) l.add(store.users.get(f));
                        return Store.o("data", store.userList(l, r.page(), v));
                    }
                }
            }
        } else if (r.method.equals("POST")) {
            if (n == 1 && a.equals("login")) {
                String token = r.p("access_token").trim();
                if (token.isEmpty()) throw new Fail(422, "Não foi possível entrar com o Facebook.");
                Store.User u = null;
                for (Store.User x : store.users.values()) if (token.equals(x.token)) u = x;
                if (u == null) {
                    u = new Store.User();
                    u.id = Collections.max(store.users.keySet()) + 1;
                    u.name = "Novo Usuário";
                    u.token = token;
                    u.avatar = store.img("avatar.png");
                    u.first = true;
                    store.users.put(u.id, u);
                }
                r.key = UUID.randomUUID().toString();
                store.keys.put(r.key, u.id);
                JSONObject data = Store.put(store.user(u, u), "new_user", u.first);
                u.first = false;
                return Store.o("data", data);
            }
            Store.User me = r.me();
            if (a.equals("beers") && n == 3) {
                long beer = id(b);
                switch (c) {
                    case "rating":
                        store.rate(me, beer, new int[]{(int) r.num("score"), (int) r.num("aroma_score"), (int) r.num("appearance_score"),
                                (int) r.num("taste_score"), (int) r.num("body_score")}, r.p("comment"), now, reply);
                        return reply;
                    case "review":
                        store.review(me, beer, r.p("review"), now, reply);
                        return reply;
                    case "report":
                        if (r.p("comment").trim().isEmpty()) throw new Fail(422, "Por favor, escreva sua sugestão.");
                        JSONObject report = Store.o("user", me.id, "beer", beer == 0 ? 0 : store.beer(beer), "at", Store.ISO.format(now));
                        r.params.forEach((k, v) -> Store.put(report, k, v.get(0)));
                        store.reports.add(report);
                        return reply;
                    case "tasted":
                    case "wanted":
                        return Store.put(reply, c, store.toggle(me, c, beer, now, reply));
                }
            }
            if (n == 3 && c.equals("upvote") && (a.equals("ratings") || a.equals("reviews"))) {
                List<Store.Note> l = a.equals("ratings") ? store.ratings : store.reviews;
                store.upvote(me, l, id(b), reply);
                Store.Note x = store.note(l, id(b));
                return a.equals("ratings") ? Store.put(reply, "rating", store.rating(x, me)) : Store.put(reply, "review", store.review(x, me));
            }
            if (n == 3 && a.equals("moments") && (c.equals("verification") || c.equals("delete"))) {
                Store.Post p = store.post(id(b));
                if (p == null) throw new Fail(404, "Foto não encontrada.");
                if (p.user != me.id) throw new Fail(403, "Esta foto não é sua.");
                if (c.equals("delete")) store.posts.remove(p);
                else p.status = 2;
                return reply;
            }
            if (n == 1 && a.equals("redeem")) return store.redeem(me, r.p("hoppys"), r.p("store_login"), r.p("cpf"));
            if (n == 1 && a.equals("scan")) return store.scan(me, r.files.get("photo"));
            if (n == 2 && a.equals("users") && b.equals("me")) return store.updateUser(me, r.json);
            if (n == 2 && a.equals("users") && b.equals("follow")) {
                for (String x : r.list("user_ids")) if (id(x) != me.id && !me.following.contains(id(x))) store.follow(me, store.user(id(x)), now, reply);
                return reply;
            }
            if (n == 3 && a.equals("users") && c.equals("follow")) return Store.put(reply, "follow_status", store.follow(me, store.user(id(b)), now, reply));
            if (a.equals("contacts") && (n == 1 || n == 2 && b.equals("invite"))) {
                JSONArray cs = r.json == null ? null : r.json.optJSONArray("contacts");
                if (cs == null) throw new Fail(422, "Nenhum contato enviado.");
                JSONArray out = new JSONArray();
                for (JSONObject x : Store.list(cs)) {
                    if (n == 2) store.invites.add(Store.o("user", me.id, "contact", x, "at", Store.ISO.format(now)));
                    else for (Store.User u : store.contacts(me, x)) out.put(Store.put(store.user(u, me), "internalIdentifier", x.optString("internalIdentifier")));
                }
                return n == 2 ? reply : Store.o("data", out);
            }
        }
        throw new Fail(404, "Endereço não encontrado.");
    }

    static List<Long> reversed(List<Long> l) {
        List<Long> r = new ArrayList<>(l);
        Collections.reverse(r);
        return r;
    }
}
