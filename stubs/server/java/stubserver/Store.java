// Stand-in for the app's REST backend (state part): the catalogue, users, lists, sessions, feed and
// notifications of the stand-in server, held in memory and loaded from stubserver/seed.json.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

final class Store {
    static final long HOUR = 3600000L;
    static final long DAY = 24 * HOUR;
    /** Wrong passwords in a row before a TGT account needs a password reset (error NA1024). */
    static final int MAX_FAILED_SIGN_INS = 5;
    /** Age after which initEvents hands a TGT session a fresh token. */
    static final long TOKEN_REFRESH_AGE = 12 * HOUR;

    static final class Brand { String id, name; }
    static final class Category { String id, name; Category parent; final List<Category> children = new ArrayList<>(); }
    static final class Offer {
        int id, pop, redemptions; String title, sub, brandId, value, desc; double pct; long expires, started;
        boolean featured, online; List<String> otherBrands = new ArrayList<>(), cats = new ArrayList<>(), upcs = new ArrayList<>();
    }
    static final class OfferList { int id, columns; String name, sponsor; List<Integer> offers = new ArrayList<>(); }
    static final class Milestone { int id, threshold, slots; String title, message, metric, notice; }
    static final class Entry { int offerId; boolean priv; String source, sourceId; long addedAt; }
    static final class Account { String type, id, email; Account(String t, String i, String e) { type = t; id = i; email = e; } }
    static final class Note { String type, text, link; long when; boolean read; }
    static final class Event {
        int id, milestone; long when; String kind, actor, message; boolean priv;
        List<Integer> offers = new ArrayList<>(), lists = new ArrayList<>();
    }
    static final class Session { String userId, type; long issued; }
    static final class User {
        String id, email, password, first, last, barcode, preferredEmail, advertiserId, appVersion;
        final List<Account> accounts = new ArrayList<>();
        final Set<String> friends = new LinkedHashSet<>();
        int baseSlots = 6, maxSlots = 20, redeemCount, adds, failedSignIns, signIns;
        double saved; long since;
        boolean inAppNotifications = true, privateSavings, allowPrivateAdding, mergeSuggested;
        final Set<Integer> redeemed = new LinkedHashSet<>();
        final LinkedHashMap<Integer, Entry> list = new LinkedHashMap<>();
        final List<Integer> expiredUnseen = new ArrayList<>();
        final Map<Integer, Long> earned = new LinkedHashMap<>();
        final List<Note> notes = new ArrayList<>();
        String name() { return first + " " + last; }
    }

    final Map<String, Brand> brands = new LinkedHashMap<>();
    final Map<String, Category> categories = new LinkedHashMap<>();
    final List<Category> rootCategories = new ArrayList<>();
    final Map<Integer, Offer> offers = new LinkedHashMap<>();
    final Map<Integer, OfferList> lists = new LinkedHashMap<>();
    final List<Milestone> milestones = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String> mergeTokens = new HashMap<>();
    final List<Event> events = new ArrayList<>();
    final JSONArray help;
    final JSONObject pages;
    final String legalCopy;
    private int nextUserId = 2001, nextEventId = 1;

    Store(JSONObject seed, long now) throws JSONException {
        for (JSONObject j : objects(seed.getJSONArray("brands"))) {
            Brand b = new Brand(); b.id = j.getString("id"); b.name = j.getString("name"); brands.put(b.id, b);
        }
        for (JSONObject j : objects(seed.getJSONArray("categories"))) rootCategories.add(category(j, null));
        for (JSONObject j : objects(seed.getJSONArray("offers"))) {
            Offer o = new Offer();
            o.id = j.getInt("id"); o.title = j.getString("title"); o.sub = j.optString("sub", null);
            o.brandId = j.getString("brand"); o.value = j.getString("value"); o.pct = j.getDouble("pct");
            o.desc = j.optString("desc", ""); o.pop = j.optInt("pop"); o.redemptions = j.optInt("redemptions");
            o.expires = now + (long) (j.getDouble("expDays") * DAY); o.started = now - (long) (j.getDouble("ageDays") * DAY);
            o.featured = j.optBoolean("featured"); o.online = j.optBoolean("online");
            o.cats = strings(j.getJSONArray("cats")); o.upcs = strings(j.optJSONArray("upc"));
            o.otherBrands = strings(j.optJSONArray("otherBrands"));
            offers.put(o.id, o);
        }
        for (JSONObject j : objects(seed.getJSONArray("lists"))) {
            OfferList l = new OfferList();
            l.id = j.getInt("id"); l.name = j.getString("name"); l.columns = j.optInt("columns", 1); l.sponsor = j.optString("sponsor", null);
            for (String s : strings(j.getJSONArray("offers"))) l.offers.add(Integer.valueOf(s));
            lists.put(l.id, l);
        }
        for (JSONObject j : objects(seed.getJSONArray("milestones"))) {
            Milestone m = new Milestone();
            m.id = j.getInt("id"); m.title = j.getString("title"); m.message = j.getString("message"); m.metric = j.getString("metric");
            m.threshold = j.getInt("threshold"); m.slots = j.getInt("slots"); m.notice = j.getString("notice");
            milestones.add(m);
        }
        for (JSONObject j : objects(seed.getJSONArray("users"))) {
            User u = new User();
            u.id = j.getString("id"); u.email = j.optString("email", null); u.password = j.optString("password", null);
            u.first = j.getString("first"); u.last = j.getString("last"); u.barcode = j.getString("barcode");
            u.baseSlots = j.optInt("baseSlots", 6); u.maxSlots = j.optInt("maxSlots", 20); u.saved = j.optDouble("saved", 0);
            u.redeemCount = j.optInt("redeemCount"); u.adds = j.optInt("adds"); u.since = now - j.optInt("sinceDays") * DAY;
            u.privateSavings = j.optBoolean("privateTotalSavings");
            if (u.email != null) u.accounts.add(new Account("TGT", u.id, u.email));
            if (j.has("fb")) u.accounts.add(new Account("FB", j.getString("fb"), null));
            if (j.has("ggl")) u.accounts.add(new Account("GGL", j.getString("ggl"), null));
            u.friends.addAll(strings(j.optJSONArray("friends")));
            for (String s : strings(j.optJSONArray("redeemed"))) u.redeemed.add(Integer.valueOf(s));
            for (JSONObject e : objects(j.optJSONArray("list"))) {
                Entry en = new Entry();
                en.offerId = e.getInt("offer"); en.priv = e.optBoolean("private"); en.addedAt = now - (long) (e.optDouble("hoursAgo", 1) * HOUR);
                u.list.put(en.offerId, en);
                event(en.addedAt, "Added", u.id, null, en.priv).offers.add(en.offerId);
            }
            event(u.since, "Joined", u.id, null, false);
            users.put(u.id, u);
        }
        for (User u : users.values()) {
            for (String f : u.friends) if (users.containsKey(f)) users.get(f).friends.add(u.id);
            checkMilestones(u, now - DAY, true);
        }
        for (JSONObject j : objects(seed.optJSONArray("posts"))) {
            Event e = event(now - (long) (j.getDouble("hoursAgo") * HOUR), j.getString("type"), null, j.optString("message", null), false);
            for (String s : strings(j.optJSONArray("offers"))) e.offers.add(Integer.valueOf(s));
            for (String s : strings(j.optJSONArray("lists"))) e.lists.add(Integer.valueOf(s));
        }
        for (JSONObject j : objects(seed.optJSONArray("notifications"))) {
            User u = users.get(j.getString("user"));
            if (u != null) note(u, j.getString("type"), j.getString("text"), null, now - (long) (j.getDouble("hoursAgo") * HOUR)).read = j.optBoolean("read");
        }
        help = seed.getJSONArray("help");
        pages = seed.getJSONObject("pages");
        legalCopy = seed.getString("legalCopy");
    }

    private Category category(JSONObject j, Category parent) throws JSONException {
        Category c = new Category();
        c.id = j.getString("id"); c.name = j.getString("name"); c.parent = parent;
        categories.put(c.id, c);
        for (JSONObject k : objects(j.optJSONArray("children"))) c.children.add(category(k, c));
        return c;
    }

    // ---- catalogue ----

    Offer offer(String key) {
        if (key.matches("\\d{1,9}")) return offers.get(Integer.valueOf(key));
        for (Offer o : offers.values()) if (uuid(o).equals(key)) return o;
        return null;
    }

    static String uuid(Offer o) { return "offer-" + o.id; }

    List<Offer> activeOffers(long now) {
        List<Offer> r = new ArrayList<>();
        for (Offer o : offers.values()) if (o.expires > now) r.add(o);
        return r;
    }

    boolean inCategory(Offer o, Category c) {
        for (String id : o.cats) for (Category k = categories.get(id); k != null; k = k.parent) if (k == c) return true;
        return false;
    }

    List<OfferList> listsWith(Offer o) {
        List<OfferList> r = new ArrayList<>();
        for (OfferList l : lists.values()) if (l.offers.contains(o.id)) r.add(l);
        return r;
    }

    int popularity(Offer o) {
        int n = o.pop;
        for (User u : users.values()) if (u.list.containsKey(o.id)) n++;
        return n;
    }

    int redemptions(Offer o) {
        int n = o.redemptions;
        for (User u : users.values()) if (u.redeemed.contains(o.id)) n++;
        return n;
    }

    /** Lower-case words of everything a search looks at. */
    List<String> words(Offer o) {
        StringBuilder sb = new StringBuilder(o.title).append(' ').append(o.sub).append(' ').append(o.desc);
        sb.append(' ').append(brands.get(o.brandId).name);
        for (String b : o.otherBrands) sb.append(' ').append(brands.get(b).name);
        for (String id : o.cats) for (Category k = categories.get(id); k != null; k = k.parent) sb.append(' ').append(k.name);
        return tokens(sb.toString());
    }

    static List<String> tokens(String s) {
        List<String> r = new ArrayList<>();
        if (s == null) return r;
        for (String w : s.toLowerCase(Locale.US).replace("'", "").split("[^a-z0-9]+")) if (!w.isEmpty()) r.add(w);
        return r;
    }

    /** Offers whose words start with every token of the query (all active offers for no query). */
    List<Offer> search(String q, long now) {
        List<String> qs = tokens(q);
        List<Offer> r = new ArrayList<>();
        for (Offer o : activeOffers(now)) {
            List<String> ws = words(o);
            boolean all = true;
            for (String t : qs) {
                boolean one = false;
                for (String w : ws) if (w.startsWith(t)) { one = true; break; }
                all &= one;
            }
            if (all) r.add(o);
        }
        return r;
    }

    /** Word counts over the active catalogue: the vocabulary for corrections and suggestions. */
    Map<String, Integer> vocabulary(long now) {
        Map<String, Integer> v = new TreeMap<>();
        for (Offer o : activeOffers(now)) for (String w : new LinkedHashSet<>(words(o))) if (w.length() > 2 && !w.matches("\\d+")) v.merge(w, 1, Integer::sum);
        return v;
    }

    /** The query with each unknown word replaced by the nearest known one, or null if none is near. */
    String correct(String q, long now) {
        Map<String, Integer> v = vocabulary(now);
        List<String> out = new ArrayList<>();
        boolean changed = false;
        for (String t : tokens(q)) {
            boolean known = t.length() < 3 || t.matches("\\d+");
            for (String w : v.keySet()) known |= w.startsWith(t);
            if (known) { out.add(t); continue; }
            String best = null; int bestD = 3;
            for (Map.Entry<String, Integer> w : v.entrySet()) {
                int d = distance(t, w.getKey());
                if (d < bestD || (d == bestD && best != null && w.getValue() > v.get(best))) { best = w.getKey(); bestD = d; }
            }
            if (best == null) return null;
            out.add(best);
            changed = true;
        }
        return changed ? String.join(" ", out) : null;
    }

    static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++)
                cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            int[] t = prev; prev = cur; cur = t;
        }
        return prev[b.length()];
    }

    /** Words, brand names and titles that start with the typed text (spaces ignored, as the app strips them). */
    List<String> suggestions(String typed, long now) {
        String p = typed == null ? "" : typed.toLowerCase(Locale.US).replaceAll("\\s+", "");
        Set<String> out = new LinkedHashSet<>();
        if (p.isEmpty()) return new ArrayList<>(out);
        List<String> phrases = new ArrayList<>(vocabulary(now).keySet());
        for (Offer o : activeOffers(now)) {
            phrases.add(o.title.toLowerCase(Locale.US));
            phrases.add(brands.get(o.brandId).name.toLowerCase(Locale.US));
        }
        Collections.sort(phrases, (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
        for (String s : phrases) if (s.replaceAll("\\s+", "").startsWith(p) && out.size() < 10) out.add(s);
        return new ArrayList<>(out);
    }

    // ---- users, sessions ----

    User userByEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) if (email.trim().equalsIgnoreCase(u.email)) return u;
        return null;
    }

    User userByAccount(String type, String id) {
        for (User u : users.values()) { Account a = account(u, type); if (a != null && a.id.equals(id)) return u; }
        return null;
    }

    static Account account(User u, String type) {
        for (Account a : u.accounts) if (a.type.equals(type)) return a;
        return null;
    }

    User createUser(String first, String last, String email, String password, long now) {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.first = first; u.last = last; u.email = email; u.password = password; u.since = now;
        u.barcode = String.format(Locale.US, "4059%010d", Long.parseLong(u.id));
        if (email != null) u.accounts.add(new Account("TGT", u.id, email));
        users.put(u.id, u);
        event(now, "Joined", u.id, null, false);
        checkMilestones(u, now, false);
        return u;
    }

    /** A user for a Facebook or Google login, made on first use as the providers vouch for the token. */
    User socialUser(String type, String providerId, long now) {
        User u = userByAccount(type, providerId);
        if (u == null) {
            u = createUser("FB".equals(type) ? "Facebook" : "Google", "User " + providerId.substring(Math.max(0, providerId.length() - 4)), null, null, now);
            u.accounts.add(new Account(type, providerId, null));
        }
        return u;
    }

    String issueToken(User u, String type, long now) {
        Session s = new Session();
        s.userId = u.id; s.type = type; s.issued = now;
        String token = type.toLowerCase(Locale.US) + "-" + UUID.randomUUID();
        sessions.put(token, s);
        return token;
    }

    /**
     * The user an Authorization header names, or null. TGT needs a token this server issued for
     * that id. FB and GGL tokens come from the providers, which cannot be asked here: any
     * non-empty token is taken, with the id naming the linked Facebook account (FB) or the user id
     * this server returned at sign-in (GGL).
     */
    User authenticate(String type, String id, String token) {
        if (blank(type) || blank(id) || blank(token)) return null;
        if ("TGT".equals(type)) {
            Session s = sessions.get(token);
            return s != null && s.userId.equals(id) ? users.get(id) : null;
        }
        if ("GGL".equals(type)) {
            User u = users.get(id);
            return u != null && account(u, "GGL") != null ? u : null;
        }
        return "FB".equals(type) ? userByAccount("FB", id) : null;
    }

    static boolean blank(String s) { return s == null || s.trim().isEmpty() || "null".equals(s); }

    /** Folds another person's login into this one: accounts, list, savings, friends and history. */
    void merge(User into, User from) {
        into.accounts.addAll(from.accounts);
        // the store login's e-mail and password go with it (no one has two logins of one type)
        if (into.email == null) { into.email = from.email; into.password = from.password; }
        for (Entry e : from.list.values()) if (!into.list.containsKey(e.offerId)) into.list.put(e.offerId, e);
        into.saved += from.saved; into.redeemCount += from.redeemCount; into.adds += from.adds;
        into.redeemed.addAll(from.redeemed); into.expiredUnseen.addAll(from.expiredUnseen); into.notes.addAll(from.notes);
        into.baseSlots = Math.max(into.baseSlots, from.baseSlots); into.maxSlots = Math.max(into.maxSlots, from.maxSlots);
        if (from.since < into.since) into.since = from.since;
        for (String f : from.friends) {
            User fu = users.get(f);
            if (fu == null) continue;
            fu.friends.remove(from.id);
            if (!f.equals(into.id)) { fu.friends.add(into.id); into.friends.add(f); }
        }
        into.friends.remove(from.id);
        for (Event e : events) if (from.id.equals(e.actor)) e.actor = into.id;
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) if (it.next().userId.equals(from.id)) it.remove();
        users.remove(from.id);
    }

    // ---- slots, list, expiry, milestones ----

    int filled(User u) { return u.list.size(); }

    int earned(User u) {
        int n = u.baseSlots;
        for (Milestone m : milestones) if (u.earned.containsKey(m.id)) n += m.slots;
        return Math.min(n, u.maxSlots);
    }

    /** Moves expired offers out of the list into the once-only expired report. */
    void sweep(User u, long now) {
        for (Iterator<Entry> it = u.list.values().iterator(); it.hasNext(); ) {
            Entry e = it.next();
            Offer o = offers.get(e.offerId);
            if (o.expires <= now) {
                it.remove();
                u.expiredUnseen.add(o.id);
                note(u, "OFFER_EXPIRY", o.value + " " + o.title + " expired and left your list.", "/offers/" + o.id, o.expires);
            }
        }
    }

    int metric(User u, Milestone m) {
        switch (m.metric) {
            case "redeems": return u.redeemCount;
            case "friends": return u.friends.size();
            case "adds": return u.adds;
            default: return Integer.MAX_VALUE;
        }
    }

    /** Records newly reached milestones; unless quiet (seed loading), with a notification and a feed item. */
    void checkMilestones(User u, long now, boolean quiet) {
        for (Milestone m : milestones) {
            if (u.earned.containsKey(m.id) || metric(u, m) < m.threshold) continue;
            u.earned.put(m.id, now);
            if (quiet) continue;
            event(now, "Earned", u.id, null, false).milestone = m.id;
            note(u, m.notice, "You earned the " + m.title + " badge" + (m.slots > 0 ? " and " + m.slots + " more spot" + (m.slots > 1 ? "s" : "") : "") + ".", "/me/milestones", now);
        }
    }

    /** Adds an offer to the list: null on success, else the refusal's error code. */
    String add(User u, Offer o, boolean priv, String source, String sourceId, long now) {
        if (u.list.containsKey(o.id)) return null;
        if (o.expires <= now) return "NA3003";
        if (u.redeemed.contains(o.id)) return "NA3002";
        if (filled(u) >= earned(u)) return "NA3001";
        Entry e = new Entry();
        e.offerId = o.id; e.priv = priv; e.source = source; e.sourceId = sourceId; e.addedAt = now;
        u.list.put(o.id, e);
        u.adds++;
        event(now, "Added", u.id, null, priv).offers.add(o.id);
        checkMilestones(u, now, false);
        return null;
    }

    /** Up to ten offers not in the list, ranked by shared categories, friends' adds and popularity. */
    List<Offer> recommended(User u, long now) {
        Set<Category> liked = new LinkedHashSet<>();
        for (Entry e : u.list.values()) for (String id : offers.get(e.offerId).cats) for (Category k = categories.get(id); k != null; k = k.parent) liked.add(k);
        final Map<Offer, Double> score = new HashMap<>();
        for (Offer o : activeOffers(now)) {
            if (u.list.containsKey(o.id) || u.redeemed.contains(o.id)) continue;
            double sc = popularity(o) / 100.0;
            for (Category k : liked) if (inCategory(o, k)) sc += 3;
            for (String f : u.friends) { User fu = users.get(f); if (fu != null && fu.list.containsKey(o.id) && !fu.list.get(o.id).priv) sc += 2; }
            score.put(o, sc);
        }
        List<Offer> r = new ArrayList<>(score.keySet());
        Collections.sort(r, (a, b) -> Double.compare(score.get(b), score.get(a)) != 0 ? Double.compare(score.get(b), score.get(a)) : a.id - b.id);
        return new ArrayList<>(r.subList(0, Math.min(10, r.size())));
    }

    Milestone milestone(int id) {
        for (Milestone m : milestones) if (m.id == id) return m;
        return null;
    }

    Event event(long when, String kind, String actor, String message, boolean priv) {
        Event e = new Event();
        e.id = nextEventId++; e.when = when; e.kind = kind; e.actor = actor; e.message = message; e.priv = priv;
        events.add(e);
        return e;
    }

    static Note note(User u, String type, String text, String link, long when) {
        Note n = new Note();
        n.type = type; n.text = text; n.link = link; n.when = when;
        u.notes.add(n);
        return n;
    }

    // ---- seed helpers ----

    static List<JSONObject> objects(JSONArray a) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) r.add(a.getJSONObject(i));
        return r;
    }

    static List<String> strings(JSONArray a) throws JSONException {
        List<String> r = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) r.add(a.getString(i));
        return r;
    }
}
