// Stands in for the app's backend server: the in-memory state built from stubs/backend/seed.json,
// the actions that change it (with Hoppys, badges and rankings) and the JSON shapes of the replies.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Store {
    static final int PAGE = 10;
    static final ZoneId ZONE = ZoneId.systemDefault();
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZONE);
    static final String[] PERIODS = {"daily", "monthly", "yearly", "all_time"};
    static final String[] SUBS = {"aroma", "appearance", "taste", "body"};
    static final String[] SUB_COUNTS = {"number_of_aromas", "number_of_appearances", "number_of_tastes", "number_of_bodies"};

    static class User {
        long id;
        String name, token, avatar;
        boolean first;
        /** Profile fields as the seed and the profile update give them: phone, email, bio, city, state, gender, birthday, privacy_enabled. */
        JSONObject p = new JSONObject();
        final Set<Long> fb = new HashSet<>(), following = new LinkedHashSet<>();
        final List<Long> tasted = new ArrayList<>(), wanted = new ArrayList<>();
        final Map<Long, Instant> badges = new HashMap<>();
    }

    /** A rating (s = score, aroma, appearance, taste, body) or a review (text). */
    static class Note {
        long id, user, beer;
        final int[] s = new int[5];
        String text;
        Instant at;
        final Set<Long> up = new HashSet<>();
    }

    static class Post { long id, user, beer; int status; String url; Instant at; }

    static class Event { long id, user, beer, other, post; String uri, sub; int hoppys; Instant at; JSONObject redeem; }

    final String base;
    final Path dir;
    final JSONObject seed, cot, amounts;
    final Map<String, Map<Long, JSONObject>> rows = new HashMap<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> keys = new HashMap<>();
    final List<Note> ratings = new ArrayList<>(), reviews = new ArrayList<>();
    final List<Post> posts = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    final List<JSONObject> reports = new ArrayList<>(), invites = new ArrayList<>();
    final Map<Long, byte[]> labels = new HashMap<>(), uploads = new HashMap<>();
    long seq = 1;

    Store(String base, Path dir) throws Exception {
        this.base = base;
        this.dir = dir;
        seed = new JSONObject(Files.readString(dir.resolve("seed.json")));
        cot = seed.getJSONObject("cotation");
        amounts = seed.getJSONObject("hoppys");
        for (String t : new String[]{"brands", "origins", "glasses", "foods", "styles", "beers", "badge_categories", "badges"}) {
            Map<Long, JSONObject> m = new LinkedHashMap<>();
            for (JSONObject o : list(seed.getJSONArray(t))) m.put(o.getLong("id"), o);
            rows.put(t, m);
        }
        for (long b : beers().keySet()) labels.put(b, Files.readAllBytes(dir.resolve("images/beer" + b + ".png")));
        for (JSONObject o : list(seed.getJSONArray("users"))) {
            User u = new User();
            u.id = o.getLong("id");
            u.name = o.getString("name");
            u.token = o.getString("token");
            u.avatar = img("user" + u.id + ".png");
            u.first = o.optBoolean("first_login");
            u.p = o;
            for (int i = 0; i < o.getJSONArray("fb").length(); i++) u.fb.add(o.getJSONArray("fb").getLong(i));
            users.put(u.id, u);
        }
        // The seed's actions are replayed, so their Hoppys, badges and counts come out as live ones do.
        for (JSONArray a : arrays("follows")) follow(user(a.getLong(0)), user(a.getLong(1)), ago(a, 2), null);
        for (JSONArray a : arrays("tasted")) toggle(user(a.getLong(0)), "tasted", a.getLong(1), ago(a, 2), null);
        for (JSONArray a : arrays("wanted")) toggle(user(a.getLong(0)), "wanted", a.getLong(1), ago(a, 2), null);
        for (JSONArray a : arrays("ratings"))
            rate(user(a.getLong(0)), a.getLong(1), new int[]{a.getInt(3), a.getInt(4), a.getInt(5), a.getInt(6), a.getInt(7)}, a.getString(8), ago(a, 2), null);
        for (JSONArray a : arrays("reviews")) review(user(a.getLong(0)), a.getLong(1), a.getString(3), ago(a, 2), null);
        for (JSONArray a : arrays("posts")) addPost(user(a.getLong(0)), a.getLong(1), img("beer" + a.getLong(1) + ".png"), ago(a, 2), null);
    }

    // ---- small helpers

    static JSONObject put(JSONObject j, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) j.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return j;
    }

    static JSONObject o(Object... kv) { return put(new JSONObject(), kv); }

    static void add(JSONObject reply, String key, JSONObject item) {
        if (reply == null) return;
        JSONArray a = reply.optJSONArray(key);
        if (a == null) put(reply, key, a = new JSONArray());
        a.put(item);
    }

    static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    List<JSONArray> arrays(String key) throws JSONException {
        List<JSONArray> l = new ArrayList<>();
        for (int i = 0; i < seed.getJSONArray(key).length(); i++) l.add(seed.getJSONArray(key).getJSONArray(i));
        return l;
    }

    static Instant ago(JSONArray a, int i) throws JSONException {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(a.getInt(i), ChronoUnit.DAYS);
    }

    static <T> List<T> page(List<T> l, int page) {
        int from = Math.max(page - 1, 0) * PAGE;
        return from >= l.size() ? List.of() : l.subList(from, Math.min(from + PAGE, l.size()));
    }

    static JSONArray arr(Collection<JSONObject> l) { return new JSONArray(l); }

    static String fold(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    static BackendServer.Fail fail(int status, String msg) { return new BackendServer.Fail(status, msg); }

    String img(String name) { return base + "/images/" + name; }

    Map<Long, JSONObject> beers() { return rows.get("beers"); }

    JSONObject row(String table, long id) { return rows.get(table).get(id); }

    User user(long id) {
        User u = users.get(id);
        if (u == null) throw fail(404, "Usuário não encontrado.");
        return u;
    }

    long beer(long id) {
        if (!beers().containsKey(id)) throw fail(404, "Cerveja não encontrada.");
        return id;
    }

    Note find(List<Note> l, long user, long beer) {
        for (Note n : l) if (n.user == user && n.beer == beer) return n;
        return null;
    }

    Note note(List<Note> l, long id) {
        for (Note n : l) if (n.id == id) return n;
        throw fail(404, l == ratings ? "Avaliação não encontrada." : "Resenha não encontrada.");
    }

    Post post(long id) {
        for (Post p : posts) if (p.id == id) return p;
        return null;
    }

    static <T> List<T> newest(List<T> l, Predicate<T> keep, java.util.function.Function<T, Instant> at) {
        return l.stream().filter(keep).sorted(Comparator.comparing(at).reversed()).collect(Collectors.toList());
    }

    // ---- actions; reply (null while replaying the seed) receives the notifications

    Event earn(User u, String uri, long beer, long other, long post, int hoppys, String sub, Instant at, JSONObject reply, boolean once) {
        if (once) for (Event e : events) if (e.user == u.id && e.uri.equals(uri) && e.beer == beer && e.other == other) return null;
        Event e = new Event();
        e.id = seq++;
        e.user = u.id;
        e.uri = uri;
        e.beer = beer;
        e.other = other;
        e.post = post;
        e.hoppys = hoppys;
        e.sub = sub;
        e.at = at;
        events.add(e);
        if (hoppys > 0) add(reply, "event_notification", event(e, u));
        return e;
    }

    void badges(User u, Instant at, JSONObject reply) {
        for (JSONObject b : rows.get("badges").values()) {
            long id = b.optLong("id");
            if (!u.badges.containsKey(id) && stat(u, b.optString("stat")) >= b.optInt("count")) {
                u.badges.put(id, at);
                add(reply, "badge_notification", badge(b, u));
            }
        }
    }

    int stat(User u, String s) {
        switch (s) {
            case "ratings": return (int) ratings.stream().filter(n -> n.user == u.id).count();
            case "reviews": return (int) reviews.stream().filter(n -> n.user == u.id).count();
            case "tasted": return u.tasted.size();
            case "wanted": return u.wanted.size();
            case "scans": return (int) posts.stream().filter(p -> p.user == u.id && p.status == 1).count();
            case "following": return u.following.size();
            default: return 0;
        }
    }

    boolean follow(User u, User t, Instant at, JSONObject reply) {
        if (u == t) throw fail(422, "Você não pode seguir a si mesmo.");
        boolean on = !u.following.remove(t.id);
        if (on) {
            u.following.add(t.id);
            earn(u, "following", 0, t.id, 0, amounts.optInt("following"), "", at, reply, true);
            earn(t, "followed", 0, u.id, 0, amounts.optInt("followed"), "", at, null, true);
            badges(u, at, reply);
        }
        return on;
    }

    boolean toggle(User u, String uri, long beer, Instant at, JSONObject reply) {
        List<Long> l = uri.equals("tasted") ? u.tasted : u.wanted;
        boolean on = !l.remove(Long.valueOf(beer(beer)));
        if (on) {
            l.add(beer);
            earn(u, uri, beer, 0, 0, amounts.optInt(uri), "", at, reply, true);
            badges(u, at, reply);
        }
        return on;
    }

    void rate(User u, long beer, int[] s, String comment, Instant at, JSONObject reply) {
        if (s[0] < 1 || s[0] > 5) throw fail(422, "Por favor, dê uma nota! =)");
        Note n = note(ratings, u, beer, comment, at);
        System.arraycopy(s, 0, n.s, 0, 5);
        earn(u, "rating", beer, 0, 0, amounts.optInt("rating"), comment, at, reply, true);
        badges(u, at, reply);
    }

    void review(User u, long beer, String text, Instant at, JSONObject reply) {
        if (text.trim().isEmpty()) throw fail(422, "Por favor, escreva sua resenha.");
        note(reviews, u, beer, text, at);
        earn(u, "review", beer, 0, 0, amounts.optInt("review"), text.length() > 100 ? text.substring(0, 100) + "..." : text, at, reply, true);
        badges(u, at, reply);
    }

    /** The user's rating or review of the beer, new or updated (one per user and beer). */
    Note note(List<Note> l, User u, long beer, String text, Instant at) {
        Note n = find(l, u.id, beer(beer));
        if (n == null) {
            n = new Note();
            n.id = seq++;
            n.user = u.id;
            n.beer = beer;
            l.add(n);
        }
        n.text = text;
        n.at = at;
        return n;
    }

    boolean upvote(User u, List<Note> l, long id, JSONObject reply) {
        Note n = note(l, id);
        boolean on = !n.up.remove(u.id);
        if (on) {
            n.up.add(u.id);
            earn(u, l == ratings ? "rating_upvote" : "review_upvote", n.beer, n.user, 0, amounts.optInt(l == ratings ? "rating_upvote" : "review_upvote"), "", Instant.now(), reply, true);
        }
        return on;
    }

    /** A photo of beer (identified, scan_status 1) or of nothing known yet (beer 0, scan_status 2). */
    Post addPost(User u, long beer, String url, Instant at, JSONObject reply) {
        Post p = new Post();
        p.id = seq++;
        p.user = u.id;
        p.beer = beer;
        p.status = beer > 0 ? 1 : 2;
        p.url = url == null ? base + "/uploads/" + p.id : url;
        p.at = at;
        posts.add(p);
        earn(u, "moment", beer, 0, p.id, beer > 0 ? amounts.optInt("scan") : 0, "", at, reply, false);
        badges(u, at, reply);
        return p;
    }

    JSONObject scan(User u, byte[] photo) {
        if (photo == null || photo.length == 0) throw fail(422, "Envie uma foto.");
        long beer = 0;
        for (Map.Entry<Long, byte[]> e : labels.entrySet()) if (Arrays.equals(e.getValue(), photo)) beer = e.getKey();
        JSONObject reply = new JSONObject();
        Post p = addPost(u, beer, null, Instant.now().truncatedTo(ChronoUnit.SECONDS), reply);
        uploads.put(p.id, photo);
        return put(reply, "post", post(p, u), "beer", beer > 0 ? beer(beer, u) : null);
    }

    JSONObject redeem(User u, String amount, String login, String cpf) {
        int h, balance = balance(u);
        try {
            h = Integer.parseInt(amount.trim());
        } catch (NumberFormatException e) {
            throw fail(422, "Informe quantos Hoppys deseja resgatar.");
        }
        if (h < cot.optInt("minimum_for_redeem")) throw fail(422, "O resgate mínimo é de " + cot.optInt("minimum_for_redeem") + " Hoppys.");
        if (h > cot.optInt("maximum_for_redeem")) throw fail(422, "O resgate máximo é de " + cot.optInt("maximum_for_redeem") + " Hoppys.");
        if (h > balance) throw fail(422, "Você não tem Hoppys suficientes para este resgate.");
        if (login.trim().isEmpty()) throw fail(422, "Informe o seu login no Empório.");
        if (digits(cpf).length() != 11) throw fail(422, "CPF inválido.");
        Event e = earn(u, "coupon", 0, 0, 0, -h, "Login no Empório: " + login.trim(), Instant.now().truncatedTo(ChronoUnit.SECONDS), null, false);
        e.redeem = cotation(u);
        return o("redeem_info", cotation(u));
    }

    JSONObject updateUser(User u, JSONObject body) {
        JSONObject x = body == null ? null : body.optJSONObject("user");
        if (x == null) throw fail(422, "Dados do perfil inválidos.");
        String f = x.optString("first_name").trim(), l = x.optString("last_name").trim();
        if (!f.isEmpty()) u.name = l.isEmpty() || l.equals(f) ? f : f + " " + l;
        for (String k : new String[]{"bio", "email", "gender", "birthday", "city", "state"}) if (x.has(k)) put(u.p, k, x.optString(k));
        if (x.has("privacy_enabled")) put(u.p, "privacy_enabled", Set.of("1", "true").contains(x.optString("privacy_enabled")));
        return o("data", user(u, u));
    }

    List<User> contacts(User v, JSONObject c) {
        List<User> l = new ArrayList<>();
        JSONArray phones = c.optJSONArray("phones"), emails = c.optJSONArray("emails");
        for (User u : users.values()) {
            if (u == v) continue;
            boolean hit = false;
            String p = digits(u.p.optString("phone")), mail = u.p.optString("email");
            for (int i = 0; phones != null && i < phones.length(); i++) {
                String d = digits(phones.optJSONObject(i) == null ? "" : phones.optJSONObject(i).optString("value"));
                hit |= d.length() >= 8 && p.length() >= 8 && (p.endsWith(d) || d.endsWith(p));
            }
            for (int i = 0; emails != null && i < emails.length(); i++)
                hit |= emails.optJSONObject(i) != null && !mail.isEmpty() && mail.equalsIgnoreCase(emails.optJSONObject(i).optString("value").trim());
            if (hit) l.add(u);
        }
        return l;
    }

    // ---- computed values

    int balance(User u) { return events.stream().filter(e -> e.user == u.id).mapToInt(e -> e.hoppys).sum(); }

    static boolean in(Instant at, String period) {
        LocalDate d = at.atZone(ZONE).toLocalDate(), n = LocalDate.now(ZONE);
        switch (period) {
            case "daily": return d.equals(n);
            case "monthly": return YearMonth.from(d).equals(YearMonth.from(n));
            case "yearly": return d.getYear() == n.getYear();
            default: return true;
        }
    }

    int earned(User u, String period) {
        return events.stream().filter(e -> e.user == u.id && e.hoppys > 0 && in(e.at, period)).mapToInt(e -> e.hoppys).sum();
    }

    List<User> ranked(String period) {
        List<User> l = new ArrayList<>(users.values());
        l.sort(Comparator.comparingInt((User u) -> -earned(u, period)).thenComparingLong(u -> u.id));
        return l;
    }

    int level(User u) {
        JSONArray lv = seed.optJSONArray("levels");
        int i = 0, e = earned(u, "all_time");
        while (i + 1 < lv.length() && lv.optJSONObject(i + 1).optInt("min") <= e) i++;
        return i;
    }

    int nextLevel(User u) {
        JSONArray lv = seed.optJSONArray("levels");
        int i = level(u);
        return i + 1 < lv.length() ? lv.optJSONObject(i + 1).optInt("min") - earned(u, "all_time") : 0;
    }

    JSONObject hop(User u) {
        JSONArray lv = seed.optJSONArray("levels");
        JSONObject nb = new JSONObject(), b = new JSONObject();
        for (int k = 0; k < lv.length(); k++) {
            put(nb, "profile_picture_large" + k, img("level" + k + ".png"));
            put(b, "profile_picture_large" + k, img("level" + k + "b.png"));
        }
        int i = level(u);
        return o("level", lv.optJSONObject(i).optInt("level"), "description", lv.optJSONObject(i).optString("name"),
                "level_profile_picture_border", img("level" + i + "b.png"), "level_profile_picture_noborder", img("level" + i + ".png"),
                "noborder", nb, "border", b);
    }

    JSONObject rank(User u) {
        JSONObject r = o("hoppy_sum", earned(u, "all_time"), "next_level", nextLevel(u), "hop_status", hop(u));
        for (String p : PERIODS) put(r, "rank_" + p, ranked(p).indexOf(u) + 1);
        return r;
    }

    List<User> followers(User u) {
        return users.values().stream().filter(f -> f.following.contains(u.id)).collect(Collectors.toList());
    }

    List<Long> rated(User u, Predicate<Note> keep) {
        return newest(ratings, n -> n.user == u.id && keep.test(n), n -> n.at).stream().map(n -> n.beer).collect(Collectors.toList());
    }

    // ---- JSON shapes

    JSONObject author(User u) {
        return o("id", u.id, "name", u.name, "profile_picture_large", u.avatar, "rank", rank(u));
    }

    JSONObject slim(User u) { return o("id", u.id, "name", u.name, "profile_picture_large", u.avatar); }

    JSONObject user(User u, User v) {
        int balance = balance(u), min = cot.optInt("minimum_for_redeem");
        long posted = posts.stream().filter(p -> p.user == u.id).count();
        Set<Long> beers = new HashSet<>(u.tasted);
        beers.addAll(rated(u, n -> true));
        reviews.stream().filter(n -> n.user == u.id).forEach(n -> beers.add(n.beer));
        JSONObject j = put(author(u), "email", u.p.optString("email"), "telephone", u.p.optString("phone"), "gender", u.p.optString("gender"),
                "city", u.p.optString("city"), "state", u.p.optString("state"), "bio", u.p.optString("bio"),
                "birthday", u.p.optString("birthday").isEmpty() ? null : u.p.optString("birthday"), "privacy_enabled", u.p.optBoolean("privacy_enabled"),
                "tasted", u.tasted.size(), "wanted", u.wanted.size(), "favorites", rated(u, n -> n.s[0] == 5).size(),
                "score", posted, "scans", posted, "ratings", stat(u, "ratings"), "reviews", stat(u, "reviews"),
                "badges", u.badges.size(), "hoppy", balance, "followers", followers(u).size(), "following", u.following.size(),
                "beers", beers.size(), "can_redeem_coupons", balance >= min,
                "can_redeem_message", balance >= min ? null : "Você precisa de pelo menos " + min + " Hoppys para resgatar.",
                "is_following", v != null && v.following.contains(u.id));
        newest(events, e -> e.user == u.id && e.beer > 0, e -> e.at).stream().findFirst().ifPresent(e -> put(j, "last_beer", beer(e.beer, v)));
        if (v != null && v != u) {
            List<JSONObject> common = v.following.stream().map(users::get).filter(f -> f.following.contains(u.id)).map(this::slim).collect(Collectors.toList());
            put(j, "following_in_common_count", common.size(), "following_in_common", arr(common));
        }
        return j;
    }

    JSONObject ranking(User u, String period, int rank) {
        return o("id", u.id, "user_name", u.name, "profile_picture_large", u.avatar, "rank", rank,
                "hoppy_sum", earned(u, period), "next_level", nextLevel(u), "hop_status", hop(u));
    }

    static double avg(List<Note> l, int k) {
        double a = l.stream().filter(n -> n.s[k] > 0).mapToInt(n -> n.s[k]).average().orElse(0);
        return Math.round(a * 10) / 10.0;
    }

    JSONObject beer(long id, User v) {
        JSONObject s = beers().get(id), brand = row("brands", s.optLong("brand")), style = row("styles", s.optLong("style")),
                origin = row("origins", s.optLong("origin"));
        String label = img("beer" + id + ".png");
        List<Note> rs = ratings.stream().filter(n -> n.beer == id).collect(Collectors.toList());
        JSONArray glass = new JSONArray(), food = new JSONArray();
        for (int i = 0; i < style.optJSONArray("glass").length(); i++) {
            long g = style.optJSONArray("glass").optLong(i);
            glass.put(o("id", g, "name", row("glasses", g).optString("name"), "profile_picture_large", img("glass" + g + ".png")));
        }
        for (int i = 0; i < style.optJSONArray("food").length(); i++) {
            long f = style.optJSONArray("food").optLong(i);
            food.put(o("id", f, "name", row("foods", f).optString("name"), "profile_picture_large", img("food" + f + ".png")));
        }
        JSONObject j = o("id", id, "name", s.optString("name"), "description", s.optString("desc"),
                "profile_picture_original", label, "profile_picture_smallest", label, "profile_picture_small", label,
                "profile_picture_medium", label, "profile_picture_large", label,
                "tasted", v != null && v.tasted.contains(id), "wanted", v != null && v.wanted.contains(id),
                "number_of_tasted", users.values().stream().filter(u -> u.tasted.contains(id)).count(),
                "number_of_wanted", users.values().stream().filter(u -> u.wanted.contains(id)).count(),
                "average_rating", avg(rs, 0), "rating_count", rs.size(),
                "review_count", reviews.stream().filter(n -> n.beer == id).count(),
                "brand_id", brand.optLong("id"), "brand", brand.optString("name"), "abv", s.optString("abv"),
                "temperature", style.optString("temperature"), "color_value", s.optInt("srm"), "color_max", 40, "color_source", "SRM",
                "style_id", style.optLong("id"), "style", style.optString("name"),
                "origin_id", origin.optLong("id"), "origin", origin.optString("name"), "origin_profile_picture", img("origin" + origin.optLong("id") + ".png"),
                "season", "Ano todo", "available", true, "ibu", s.optInt("ibu"), "glass", glass, "food_pairing", food,
                "purchase_link", s.opt("buy"));
        for (int k = 0; k < 4; k++) {
            final int sub = k + 1;
            put(j, "average_" + SUBS[k] + "_rating", avg(rs, sub), SUB_COUNTS[k], rs.stream().filter(n -> n.s[sub] > 0).count());
        }
        return j;
    }

    JSONObject rating(Note n, User v) {
        return put(author(users.get(n.user)), "rating_id", n.id, "comment", n.text, "updated_at", ISO.format(n.at),
                "score", n.s[0], "aroma_score", n.s[1], "appearance_score", n.s[2], "taste_score", n.s[3], "body_score", n.s[4],
                "upvote_count", n.up.size(), "upvoted", v != null && n.up.contains(v.id));
    }

    JSONObject review(Note n, User v) {
        return put(author(users.get(n.user)), "review_id", n.id, "review", n.text, "updated_at", ISO.format(n.at),
                "upvote_count", n.up.size(), "upvoted", v != null && n.up.contains(v.id));
    }

    /** Ratings (or reviews) of a beer, newest first. */
    JSONArray notes(List<Note> l, long beer, int page, User v) {
        List<JSONObject> out = new ArrayList<>();
        for (Note n : page(newest(l, n -> n.beer == beer, n -> n.at), page)) out.add(l == ratings ? rating(n, v) : review(n, v));
        return arr(out);
    }

    JSONObject beerDetail(long id, User v) {
        Note r = v == null ? null : find(ratings, v.id, id), w = v == null ? null : find(reviews, v.id, id);
        JSONObject b = put(beer(id, v), "comments", notes(ratings, id, 1, v), "reviews", notes(reviews, id, 1, v));
        return o("advanced_beer", o("beer", b, "last_rating", r == null ? null : rating(r, v), "last_review", w == null ? null : review(w, v)));
    }

    JSONArray beerList(List<Long> ids, int page, User v) {
        List<JSONObject> out = new ArrayList<>();
        for (long id : page(ids, page)) out.add(beer(id, v));
        return arr(out);
    }

    JSONArray userList(List<User> l, int page, User v) {
        List<JSONObject> out = new ArrayList<>();
        for (User u : page(l, page)) out.add(user(u, v));
        return arr(out);
    }

    JSONObject post(Post p, User v) {
        User a = users.get(p.user);
        return o("moment_id", p.id, "id", a.id, "name", a.name, "source_of_resource", "scanner", "profile_picture_large", p.url,
                "profile_picture_original", p.url, "comment", "", "scan_status", p.status, "updated_at", ISO.format(p.at),
                "beer", p.beer > 0 ? beer(p.beer, v) : null);
    }

    JSONObject event(Event e, User v) {
        String bn = e.beer > 0 ? beers().get(e.beer).optString("name") : "", on = e.other > 0 ? users.get(e.other).name : "", pic = "";
        Post p = post(e.post);
        String title;
        switch (e.uri) {
            case "rating": title = "Avaliou " + bn; break;
            case "review": title = "Escreveu uma resenha de " + bn; break;
            case "tasted": title = "Bebeu " + bn; break;
            case "wanted": title = "Quer beber " + bn; break;
            case "moment": title = p != null && p.status == 1 ? "Escaneou " + bn : "Enviou uma foto para identificação"; break;
            case "following": title = "Começou a seguir " + on; break;
            case "followed": title = on + " começou a seguir você"; break;
            case "rating_upvote": title = "Curtiu a avaliação de " + on; break;
            case "review_upvote": title = "Curtiu a resenha de " + on; break;
            case "coupon": title = "Resgatou " + (-e.hoppys) + " Hoppys"; break;
            default: title = "";
        }
        JSONObject j = o("id", e.id, "uri", e.uri, "action", e.uri, "hoppy", String.valueOf(e.hoppys), "title_profile", title,
                "subtitle_profile", e.sub, "hoppy_title_profile", e.hoppys == 0 ? "" : (e.hoppys > 0 ? "+" : "") + e.hoppys + " Hoppys");
        if (e.beer > 0) {
            put(j, "beer", beer(e.beer, v));
            pic = img("beer" + e.beer + ".png");
        }
        if (e.other > 0) {
            put(j, "user", user(users.get(e.other), v));
            if (e.beer == 0) pic = users.get(e.other).avatar;
        }
        if (p != null) {
            put(j, "moment", post(p, v));
            pic = p.url;
        }
        put(j, "title_redeem", e.redeem != null ? "Resgate de " + (-e.hoppys) + " Hoppys" : title);
        if (e.redeem != null) put(j, "redeem", e.redeem);
        return put(j, "profile_picture", pic, "profile_picture_large", pic);
    }

    /** A user's events, newest first; photos deleted since are left out. */
    JSONArray eventList(User u, Predicate<Event> keep, int page, User v) {
        List<JSONObject> out = new ArrayList<>();
        List<Event> l = events.stream().filter(e -> e.user == u.id && keep.test(e) && (e.post == 0 || post(e.post) != null))
                .sorted(Comparator.comparing((Event e) -> e.at).thenComparingLong(e -> e.id).reversed()).collect(Collectors.toList());
        for (Event e : page(l, page)) out.add(event(e, v));
        return arr(out);
    }

    JSONObject statement(User u) {
        TreeMap<YearMonth, Integer> months = new TreeMap<>(Comparator.reverseOrder());
        for (Event e : events) if (e.user == u.id) months.merge(YearMonth.from(e.at.atZone(ZONE)), e.hoppys, Integer::sum);
        List<JSONObject> l = new ArrayList<>();
        months.forEach((m, h) -> l.add(o("year", m.getYear(), "month", m.getMonthValue(), "hoppys", h)));
        return o("data", o("redeem_info", cotation(u), "statements", arr(l)));
    }

    JSONObject cotation(User u) {
        return o("user_hoppys", balance(u), "reference", cot.optDouble("reference"), "minimum_for_purchase", cot.optInt("minimum_for_purchase"),
                "minimum_for_redeem", cot.optInt("minimum_for_redeem"), "maximum_for_redeem", cot.optInt("maximum_for_redeem"),
                "emporio_link", cot.optString("emporio_link"));
    }

    JSONObject badge(JSONObject b, User u) {
        long id = b.optLong("id");
        Instant won = u == null ? null : u.badges.get(id);
        String on = img("badge" + id + ".png"), off = img("badge_off.png");
        return o("id", id, "level", b.optInt("level"), "active", won != null, "category", row("badge_categories", b.optLong("category")).optString("name"),
                "name", b.optString("name"), "description", b.optString("description"), "disabled_description", b.optString("tip"),
                "profile_picture_original", on, "profile_picture_large", on, "disabled_profile_picture_original", off,
                "disabled_profile_picture_large", off, "created_at", DAY.format(Instant.now().minus(b.optInt("created"), ChronoUnit.DAYS)), "won_at", won == null ? null : DAY.format(won));
    }

    JSONObject profile(User u, User v) {
        List<JSONObject> cats = new ArrayList<>();
        for (JSONObject c : rows.get("badge_categories").values())
            cats.add(o("badge_category_id", c.optLong("id"), "name", c.optString("name"), "description", c.optString("description")));
        return o("data", put(user(u, v), "redeem_info", cotation(u), "badge_categories", arr(cats)));
    }

    List<User> searchUsers(String q, User v) {
        return users.values().stream().filter(u -> u != v && fold(u.name).contains(fold(q))).sorted(Comparator.comparing(u -> fold(u.name))).collect(Collectors.toList());
    }

    List<Long> searchBeers(String q) {
        return beers().values().stream().filter(b -> fold(b.optString("name") + "\n" + row("brands", b.optLong("brand")).optString("name") + "\n"
                        + row("styles", b.optLong("style")).optString("name")).contains(fold(q)))
                .sorted(Comparator.comparing(b -> fold(b.optString("name")))).map(b -> b.optLong("id")).collect(Collectors.toList());
    }

    /** Most rated, tasted and wanted first, then the best rated. */
    List<Long> popular() {
        Map<Long, Double> score = new HashMap<>();
        for (long id : beers().keySet()) {
            List<Note> rs = ratings.stream().filter(n -> n.beer == id).collect(Collectors.toList());
            long uses = rs.size() + users.values().stream().filter(u -> u.tasted.contains(id) || u.wanted.contains(id)).count();
            score.put(id, uses * 10 + avg(rs, 0));
        }
        List<Long> l = new ArrayList<>(beers().keySet());
        l.sort(Comparator.comparing((Long id) -> -score.get(id)).thenComparingLong(id -> id));
        return l;
    }
}
