// Stand-in for the app's REST backend (the "cwlservice" API v6 behind the root services document),
// which cannot be reached here. Serves the root document, sign-in, offers, lists, profile, friends,
// feed, notifications and placeholder images from the in-memory Store, as the app's code expects.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import stubserver.Store.Account;
import stubserver.Store.Brand;
import stubserver.Store.Category;
import stubserver.Store.Entry;
import stubserver.Store.Event;
import stubserver.Store.Milestone;
import stubserver.Store.Note;
import stubserver.Store.Offer;
import stubserver.Store.OfferList;
import stubserver.Store.User;

public final class StubServer {
    public static final String ROOT_PATH = "/ssa/cwlservice/api/v6";
    private static final String[] LOGIN_TYPES = {"TGT", "FB", "GGL"};
    private static final Pattern SIZE = Pattern.compile("_(\\d{1,4})x(\\d{1,4})");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    final Store store;

    private StubServer(int port) throws IOException, JSONException {
        InputStream in = StubServer.class.getResourceAsStream("/stubserver/seed.json");
        if (in == null) throw new IOException("stubserver/seed.json is not on the class path");
        try {
            store = new Store(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)), System.currentTimeMillis());
        } finally {
            in.close();
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public static StubServer start(int port) throws IOException {
        try {
            StubServer s = new StubServer(port);
            s.server.start();
            return s;
        } catch (JSONException e) {
            throw new IOException("bad seed data", e);
        }
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on http://localhost:" + s.getPort() + ROOT_PATH);
    }

    // ---- HTTP plumbing ----

    /** One request: method, path under the root, query, body and the caller the Authorization names. */
    final class Call {
        final String method, path, base, authType, authId, token;
        final Map<String, String> query = new HashMap<>();
        final long now = System.currentTimeMillis();
        final JSONObject body;
        final User user;

        Call(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.US);
            String p = ex.getRequestURI().getRawPath();
            path = p.startsWith(ROOT_PATH) ? p.substring(ROOT_PATH.length()) : null;
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "localhost:" + getPort()) + ROOT_PATH;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) query.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            authType = field(auth, "type"); authId = field(auth, "id"); token = field(auth, "access_token");
            String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
            JSONObject b;
            try { b = text.startsWith("{") ? new JSONObject(text) : new JSONObject(); } catch (JSONException e) { b = new JSONObject(); }
            body = b;
            user = store.authenticate(authType, authId, token);
            if (user != null) store.sweep(user, now);
        }

        String q(String k) { String v = query.get(k); return Store.blank(v) || v.startsWith("${") ? null : v; }
        String b(String k) { String v = body.optString(k, null); return Store.blank(v) ? null : v; }
    }

    static final class Resp {
        final int code; final String type; final byte[] body;
        Resp(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            synchronized (store) {
                Call c = new Call(ex);
                r = c.path == null ? error(404, "NA4040", "Not found") : route(c);
            }
        } catch (Exception e) {
            r = error(500, "NA5000", "Server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private Resp route(Call c) throws Exception {
        String p = c.path.endsWith("/") ? c.path.substring(0, c.path.length() - 1) : c.path, m = c.method;
        String[] s = p.split("/");
        if (p.isEmpty()) return json(root(c));
        if (p.startsWith("/img/") || p.startsWith("/me/barcode")) return image(c, p);
        if (p.startsWith("/pages/") || p.startsWith("/share/")) return page(c, s);
        if (m.equals("POST") && p.equals("/auth/signin")) return signIn(c);
        if (m.equals("POST") && p.equals("/auth/signup")) return signUp(c);
        if (m.equals("POST") && p.equals("/auth/reset")) return resetPassword(c);
        if (m.equals("GET")) {
            if (p.equals("/help")) return json(store.help);
            if (p.equals("/suggest")) return json(new JSONArray(store.suggestions(c.q("q"), c.now)));
            if (p.equals("/categories")) return json(one(o("categories", categories(c, store.rootCategories))));
            if (s.length == 4 && s[1].equals("categories") && s[3].equals("offers")) return categoryOffers(c, store.categories.get(s[2]));
            if (p.equals("/offers")) return categoryOffers(c, store.categories.get(String.valueOf(c.q("parentCategoryId"))));
            if (s.length == 3 && s[1].equals("offers")) {
                Offer o = store.offer(s[2]);
                return o == null ? new Resp(404, "application/json; charset=utf-8", "[]".getBytes(StandardCharsets.UTF_8)) : json(one(offer(c, o)));
            }
            if (p.equals("/search")) return search(c);
            if (p.equals("/lists/featured")) return featuredLists(c);
            if (s.length == 3 && s[1].equals("lists")) return listDetail(c, s[2]);
            if (p.equals("/sponsored")) return sponsored(c);
        }
        if (c.user == null) return error(401, "NA0401", "Please sign in again.");
        User u = c.user;
        String ms = m + " " + p;
        switch (ms) {
            case "GET /auth/signout": store.sessions.remove(c.token); return json(new JSONObject());
            case "POST /events/init": return initEvents(c);
            case "GET /me/profile": return json(one(userStatus(c, u)));
            case "POST /me/profile": return updateProfile(c);
            case "GET /me/offers": return myOffers(c);
            case "DELETE /me/offers/removeAll": return removeAll(c);
            case "DELETE /me/expired": return expired(c);
            case "GET /me/recommended": return json(one(o("meta", new JSONObject(), "offers", offers(c, store.recommended(u, c.now)), "userMetaData", meta(u))));
            case "GET /me/news": return news(c);
            case "GET /me/friends": return friends(c);
            case "GET /me/milestones": return json(milestones(c, u));
            case "GET /me/accomplishments": return accomplishments(c);
            case "GET /me/notifications": return notifications(c, false);
            case "GET /me/notifications/unread": return notifications(c, true);
            case "DELETE /me/notifications/read":
                for (Note n : u.notes) n.read = true;
                return json(new JSONObject());
            case "GET /items": return itemSearch(c);
            case "GET /status": return status(c);
            case "POST /merge/signin": return mergeSignIn(c);
            case "POST /merge/account": return mergeAccount(c);
            case "POST /accounts/remove": return removeAccount(c);
            default: break;
        }
        if (s.length == 4 && p.startsWith("/me/offers/")) {
            Offer o = store.offer(s[3]);
            if (o == null) return error(404, "NA3004", "That offer no longer exists.");
            if (m.equals("POST")) return addOffer(c, o);
            if (m.equals("DELETE")) { u.list.remove(o.id); return json(o("updatedObject", offer(c, o), "userMetaData", meta(u))); }
        }
        if (m.equals("GET") && s.length == 3 && s[1].equals("friends")) return friendDetail(c, s[2]);
        if (m.equals("GET") && s.length == 4 && p.startsWith("/config/privateAdding/")) {
            u.allowPrivateAdding = s[3].equals("on");
            return new Resp(200, "text/plain; charset=utf-8", ("Private adding is " + (u.allowPrivateAdding ? "on" : "off") + " for " + u.name() + ".").getBytes(StandardCharsets.UTF_8));
        }
        return error(404, "NA4040", "No service at " + m + " " + p);
    }

    // ---- root, sign-in, accounts ----

    private JSONObject root(Call c) throws JSONException {
        String b = c.base;
        JSONObject r = new JSONObject();
        service(r, "signIn", req(b + "/auth/signin", "POST", null, null));
        service(r, "signUpTarget", req(b + "/auth/signup", "POST", null, null));
        service(r, "resetPassword", req(b + "/auth/reset", "POST", null, null));
        service(r, "termsAndConditions", req(b + "/pages/terms", "GET", null, null));
        service(r, "privacyPolicy", req(b + "/pages/privacy", "GET", null, null));
        service(r, "caPrivacyPolicy", req(b + "/pages/ca-privacy", "GET", null, null));
        service(r, "feedback", req(b + "/pages/feedback", "GET", null, null));
        service(r, "helpCenter", req(b + "/help", "GET", o("Accept", "application/json"), null));
        service(r, "searchSuggest", req(b + "/suggest", "GET", null, o("q", "${q}")));
        service(r, "categoryList", req(b + "/categories", "GET", null, null));
        r.put("tgtLoginEnable", "ALLOW");
        if (c.user == null) return r;
        service(r, "signOut", req(b + "/auth/signout", "GET", null, null));
        service(r, "initEvents", req(b + "/events/init", "POST", null, null));
        service(r, "myProfile", req(b + "/me/profile", "GET", o("Accept", "application/json"), null));
        service(r, "myOffers", req(b + "/me/offers", "GET", null, null));
        service(r, "myExpiredOffers", req(b + "/me/expired", "DELETE", null, null));
        service(r, "allCategoryOffers", req(b + "/offers", "GET", null, null));
        service(r, "offersSearch", req(b + "/search", "GET", null, null));
        service(r, "featuredLists", req(b + "/lists/featured", "GET", null, null));
        service(r, "sponsoredOffers", req(b + "/sponsored", "GET", null, null));
        service(r, "offerRecommendation", req(b + "/me/recommended", "GET", null, null));
        service(r, "myNewsItems", req(b + "/me/news", "GET", null, null));
        service(r, "myFriends", req(b + "/me/friends", "GET", null, null));
        service(r, "friendDetail", req(b + "/friends", "GET", null, null));
        service(r, "myMilestones", req(b + "/me/milestones", "GET", null, null));
        service(r, "myMilestoneAccomplishments", req(b + "/me/accomplishments", "GET", null, o("since", "${since}")));
        service(r, "myNotifications", req(b + "/me/notifications", "GET", null, null));
        service(r, "myUnreadNotifications", req(b + "/me/notifications/unread", "GET", null, null));
        service(r, "itemSearch", req(b + "/items", "GET", null, null));
        service(r, "status", req(b + "/status", "GET", null, null));
        // Each merge/remove request gets parameters of its own: the app writes into that map.
        service(r, "mergeSignIn", req(b + "/merge/signin", "POST", null, o("_svc", "mergeSignIn")));
        service(r, "mergeAccount", req(b + "/merge/account", "POST", null, o("_svc", "mergeAccount")));
        service(r, "removeAccount", req(b + "/accounts/remove", "POST", null, o("_svc", "removeAccount")));
        service(r, "barcodeImageRequest", req(b + "/me/barcode", "GET", null, null));
        r.getJSONObject("barcodeImageRequest").put("imageRequest", req(b + "/me/barcode${size}.png", "GET", null, null));
        return r;
    }

    private static void service(JSONObject root, String name, JSONObject request) throws JSONException {
        root.put(name, o("name", name, "serviceRequest", request));
    }

    private Resp signIn(Call c) throws JSONException {
        String type = c.authType != null ? c.authType : c.b("username") != null ? "TGT" : null;
        User u;
        String token;
        if ("TGT".equals(type)) {
            u = store.userByEmail(c.b("username"));
            if (u != null && u.failedSignIns >= Store.MAX_FAILED_SIGN_INS) return error(403, "NA1024", "Please reset your password to sign in.");
            if (u == null || u.password == null || !u.password.equals(c.body.optString("password"))) {
                if (u != null) u.failedSignIns++;
                return error(401, "NA1001", "The e-mail or password is not correct.");
            }
            u.failedSignIns = 0;
            token = store.issueToken(u, "TGT", c.now);
        } else if ("FB".equals(type) || "GGL".equals(type)) {
            if (c.b("id") == null || c.b("access_token") == null) return error(400, "NA1002", "Sign-in details are missing.");
            u = store.socialUser(type, c.b("id"), c.now);
            token = c.b("access_token");
        } else {
            return error(400, "NA1003", "Unknown sign-in type.");
        }
        boolean first = u.signIns++ == 0;
        return json(login(token, u, first));
    }

    /** The sign-in and sign-up answer, with the keys of the app's LoginResponse. */
    private static JSONObject login(String token, User u, boolean first) {
        return o("access_token", token, "user_id", u.id, "isFirstTimeLogin", first);
    }

    private Resp signUp(Call c) throws JSONException {
        String first = c.b("firstName"), last = c.b("lastName"), email = c.b("logonId"), pw = c.b("logonPassword");
        if (first == null || last == null) return error(400, "NA1011", "Please enter your first and last name.");
        if (email == null || !EMAIL.matcher(email).matches()) return error(400, "NA1012", "Please enter a valid e-mail address.");
        if (pw == null || pw.length() < 8 || pw.matches("[a-z]*")) return error(400, "NA1013", "Passwords need at least 8 characters and not only lower-case letters.");
        if (!pw.equals(c.body.optString("logonPasswordVerify"))) return error(400, "NA1014", "The passwords do not match.");
        if (store.userByEmail(email) != null) return error(409, "NA1015", "An account already exists for " + email + ".");
        User u = store.createUser(first, last, email.trim(), pw, c.now);
        u.signIns++;
        return json(login(store.issueToken(u, "TGT", c.now), u, true));
    }

    private Resp resetPassword(Call c) throws JSONException {
        User u = store.userByEmail(c.b("emailId"));
        if (u == null) return error(404, "NA1021", "We could not find an account for that e-mail address.");
        u.failedSignIns = 0;
        return json(o("resetPasswordMessage", "We sent instructions for resetting your password to " + u.email + "."));
    }

    private Resp initEvents(Call c) throws JSONException {
        User u = c.user;
        if (c.b("advertiser_id") != null) u.advertiserId = c.b("advertiser_id");
        if (c.b("app_version") != null) u.appVersion = c.b("app_version");
        JSONObject r = o("isTokenUpdated", false);
        Store.Session s = store.sessions.get(c.token);
        if ("TGT".equals(c.authType) && s != null && c.now - s.issued > Store.TOKEN_REFRESH_AGE) {
            r.put("isTokenUpdated", true);
            r.put("access_token", store.issueToken(u, "TGT", c.now));
        }
        if (Store.account(u, "FB") == null && !u.mergeSuggested) {
            u.mergeSuggested = true;
            r.put("mergeSuggestAlertTitle", "Save with friends");
            r.put("mergeSuggestAlertCopy", "Link your Facebook login to see what your friends are saving.");
        }
        return json(r);
    }

    private Resp mergeSignIn(Call c) throws JSONException {
        String type = c.b("mergeType");
        User target;
        if ("TGT".equals(type)) {
            target = store.userByEmail(c.b("username"));
            if (target == null || !c.body.optString("password").equals(target.password)) return error(404, "NA2001", "No account was found for those sign-in details.");
        } else if ("FB".equals(type) || "GGL".equals(type)) {
            String id = c.b("id");
            if (id != null && id.startsWith("GGL-")) id = id.substring(4);
            if (id == null || c.b("access_token") == null) return error(404, "NA2001", "No account was found for those sign-in details.");
            target = store.socialUser(type, id, c.now);
        } else {
            return error(400, "NA2004", "Unknown account type.");
        }
        Resp refused = mergeRefusal(c.user, target);
        if (refused != null) return refused;
        String token = "mrg-" + UUID.randomUUID();
        store.mergeTokens.put(token, target.id);
        Account mine = Store.account(c.user, c.authType);
        return json(o("access_token", token, "user_id", target.id, "mergeProfiles", one(o(
                "totalUserSavings", target.saved, "spotsEarned", store.earned(target), "mergedEmailId", email(target, type),
                "mergeAccountType", type, "loggedInAccountType", c.authType, "loggedInEmailId", mine != null ? email(c.user, mine.type) : null))));
    }

    /** Merging must not join a person to themselves, nor give anyone two logins of one type. */
    private Resp mergeRefusal(User me, User target) {
        if (target == me) return error(409, "NA2002", "You are already signed in with this account.");
        for (Account a : target.accounts) if (Store.account(me, a.type) != null) return error(409, "NA2003", "An account of this type is already linked to you.");
        return null;
    }

    private Resp mergeAccount(Call c) throws JSONException {
        String id = c.b("id"), token = c.b("access_token");
        User target = id != null && id.equals(store.mergeTokens.get(token)) ? store.users.get(id) : null;
        if (target == null) return error(404, "NA2001", "No account was found to merge; please sign in to it again.");
        Resp refused = mergeRefusal(c.user, target);
        if (refused != null) return refused;
        store.mergeTokens.remove(token);
        store.merge(c.user, target);
        store.checkMilestones(c.user, c.now, false);
        return json(one(userStatus(c, c.user)));
    }

    private Resp removeAccount(Call c) throws JSONException {
        if (!"GGL".equals(c.b("type"))) return error(400, "NA2005", "Only a Google account can be removed.");
        Account a = Store.account(c.user, "GGL");
        if (a == null || !a.id.equals(c.b("id"))) return error(404, "NA2001", "That Google account is not linked to you.");
        if (c.user.accounts.size() == 1) return error(409, "NA2006", "This is your only sign-in, so it cannot be removed.");
        c.user.accounts.remove(a);
        return json(one(userStatus(c, c.user)));
    }

    // ---- profile, list ----

    private JSONObject userStatus(Call c, User u) throws JSONException {
        JSONArray active = new JSONArray(), eligible = new JSONArray();
        for (Account a : u.accounts) {
            JSONObject j = o("accountType", a.type, "accountEmail", email(u, a.type), "accountId", a.id, "loggedInUser", a.type.equals(c.authType));
            if (a.type.equals("GGL")) j.put("removeAccount", o("removeTitle", "Remove Google sign-in?", "removeCopy", "You will no longer be able to sign in with this Google account."));
            active.put(j);
        }
        for (String t : LOGIN_TYPES) if (Store.account(u, t) == null) eligible.put(o("accountType", t));
        Account fb = Store.account(u, "FB");
        JSONObject params = o("inAppNotificationsEnabled", "${inAppNotificationsEnabled}", "privateTotalSavings", "${privateTotalSavings}");
        return o("urlRequest", req(c.base + "/me/profile", "GET", null, null),
                "totalFilledSlots", store.filled(u), "totalEarnedSlots", store.earned(u), "totalMaximumSlots", u.maxSlots,
                "totalSaved", money(u.saved), "userSaving", u.saved, "userSince", date("MMMM yyyy", u.since), "barcodeId", u.barcode,
                "displayName", u.first + " " + u.last.charAt(0) + ".", "firstName", u.first, "lastName", u.last,
                "redeemCount", String.valueOf(u.redeemCount), "totalFriends", String.valueOf(u.friends.size()),
                "socialMergeType", fb != null, "socialMergeId", fb != null ? fb.id : null,
                "mergeEligible", eligible.length() > 0, "mergeEligibleAccounts", eligible, "activeAccounts", active,
                "preferredEmail", u.preferredEmail != null ? u.preferredEmail : u.email,
                "actions", o("update", req(c.base + "/me/profile", "POST", o("Content-Type", "application/json"), params)),
                "inAppNotificationsEnabled", u.inAppNotifications, "privateTotalSavings", u.privateSavings, "allowPrivateAdding", u.allowPrivateAdding);
    }

    private Resp updateProfile(Call c) throws JSONException {
        Map<String, Object> v = new HashMap<>();
        for (String k : new String[] {"inAppNotificationsEnabled", "privateTotalSavings"}) if (c.q(k) != null) v.put(k, c.q(k));
        for (Iterator<String> it = c.body.keys(); it.hasNext(); ) { String k = it.next(); v.put(k.trim(), c.body.get(k)); }
        User u = c.user;
        Object email = v.get("preferredEmailId");
        if (email != null) {
            if (!EMAIL.matcher(email.toString()).matches()) return error(400, "NA4001", "Please enter a valid e-mail address.");
            u.preferredEmail = email.toString();
        }
        Boolean inApp = bool(v.get("inAppNotificationsEnabled")), priv = bool(v.get("privateTotalSavings"));
        if (inApp != null) u.inAppNotifications = inApp;
        if (priv != null) u.privateSavings = priv;
        return json(o("updatedObject", userStatus(c, u), "userMetaData", meta(u)));
    }

    private Resp myOffers(Call c) throws JSONException {
        User u = c.user;
        JSONArray list = new JSONArray();
        for (Entry e : u.list.values()) list.put(offer(c, store.offers.get(e.offerId)));
        for (int i = store.filled(u); i < store.earned(u); i++) list.put(o("type", "offerSlot"));
        JSONObject r = o("meta", o("legalCopy", store.legalCopy, "facebookInfo", o("facebookURL", c.base + "/share/mylist/" + u.id)), "offers", list, "userMetaData", meta(u));
        for (Entry e : u.list.values()) if (store.offers.get(e.offerId).online) { r.put("onlineRedeemURL", c.base + "/pages/redeem-online?barcode=" + u.barcode); break; }
        return json(one(r));
    }

    private Resp addOffer(Call c, Offer o) throws JSONException {
        String why = store.add(c.user, o, "true".equalsIgnoreCase(c.body.optString("privateOffer")), c.b("source"), c.b("sourceId"), c.now);
        if (why != null) {
            String msg = why.equals("NA3001") ? "Your list is full. Remove an offer to make room."
                    : why.equals("NA3002") ? "You have reached the limit for this offer." : "This offer has expired.";
            return error(403, why, msg);
        }
        return json(o("updatedObject", offer(c, o), "userMetaData", meta(c.user)));
    }

    private Resp removeAll(Call c) throws JSONException {
        List<Offer> gone = new ArrayList<>();
        for (Entry e : c.user.list.values()) gone.add(store.offers.get(e.offerId));
        c.user.list.clear();
        return json(o("updateObjectList", offers(c, gone), "userMetaData", meta(c.user)));
    }

    private Resp expired(Call c) throws JSONException {
        List<Offer> gone = new ArrayList<>();
        for (Integer id : c.user.expiredUnseen) gone.add(store.offers.get(id));
        c.user.expiredUnseen.clear();
        return json(one(o("offers", offers(c, gone), "actions", o("clear", req(c.base + "/me/expired", "DELETE", null, null)), "userMetaData", meta(c.user))));
    }


    private JSONObject meta(User u) {
        return o("totalFilledSlots", String.valueOf(store.filled(u)), "totalEarnedSlots", String.valueOf(store.earned(u)), "totalSaved", money(u.saved));
    }

    // ---- offers, categories, lists, search ----

    /** An offer as the caller sees it: list state, limits, friends who added it, and actions; featuredIn only when it is in a collection. */
    private JSONObject offer(Call c, Offer o) throws JSONException {
        User u = c.user;
        Entry e = u != null ? u.list.get(o.id) : null;
        boolean limit = u != null && u.redeemed.contains(o.id);
        long left = o.expires - c.now;
        String expires = date("M/d/yyyy", o.expires);
        String special = limit ? "You have used this offer" : left <= 0 ? "Expired" : left < Store.DAY ? "Last day" : left < 3 * Store.DAY ? "Ends soon" : null;
        JSONArray otherBrands = new JSONArray(), cats = new JSONArray(), featuredIn = new JSONArray();
        for (String b : o.otherBrands) otherBrands.put(brand(c, store.brands.get(b)));
        for (String id : o.cats) cats.put(offerCategory(c, store.categories.get(id)));
        for (OfferList l : store.listsWith(o)) featuredIn.put(list(c, l));
        JSONObject j = o("offerId", o.id, "uuid", Store.uuid(o), "title", o.title, "subtitle", o.sub, "value", o.value,
                "legalCopy", "Valid through " + expires + ". " + store.legalCopy,
                "imageRequest", req(c.base + "/img/offer/" + o.id + "${productImageSize}.png", null, null, null),
                "featured", o.featured, "added", e != null, "privateOffer", e != null && e.priv, "limitReached", limit,
                "specialMessaging", special, "specialMessagingTextColor", special != null ? 0xC62828 : null,
                "specialMessagingDetails", left <= 0 ? "Expired on " + expires : null,
                "totalRedemptions", store.redemptions(o), "redeemOnline", o.online, "hidden", false,
                "facebookInfo", o("facebookURL", c.base + "/share/offer/" + o.id),
                "details", o("offerDescription", o.desc, "offerId", String.valueOf(o.id), "expirationDate", expires,
                        "brands", o("primary", brand(c, store.brands.get(o.brandId)), "other", otherBrands),
                        "categories", cats, "featuredIn", featuredIn.length() > 0 ? featuredIn : null));
        if (u != null) {
            String url = c.base + "/me/offers/" + o.id;
            // An expired offer can no longer be added: it comes without actions, which the app shows as "expired".
            if (left > 0) j.put("actions", o("add", req(url, "POST", null, null), "delete", req(url, "DELETE", null, null)));
            List<User> who = new ArrayList<>();
            for (String f : u.friends) {
                User fu = store.users.get(f);
                Entry fe = fu != null ? fu.list.get(o.id) : null;
                if (fe != null && !fe.priv) who.add(fu);
            }
            if (!who.isEmpty()) {
                JSONArray digged = new JSONArray();
                for (User f : who) digged.put(friend(c, f, false));
                j.put("socialContext", o("count", who.size(), "verb", "added", "friend", friend(c, who.get(0), false),
                        "diggedFriends", digged, "imageRequest", picture(c, who.get(0))));
            }
        }
        return j;
    }

    private JSONArray offers(Call c, Collection<Offer> list) throws JSONException {
        JSONArray r = new JSONArray();
        for (Offer o : list) r.put(offer(c, o));
        return r;
    }

    private JSONObject brand(Call c, Brand b) {
        int likes = 0;
        for (User u : store.users.values()) for (Entry e : u.list.values()) if (store.offers.get(e.offerId).brandId.equals(b.id)) likes++;
        return o("name", b.name, "icon", req(c.base + "/img/brand/" + b.id + ".png", null, null, null),
                "facebookInfo", o("facebookURL", c.base + "/share/brand/" + b.id, "likeURL", c.base + "/share/brand/" + b.id, "likeCount", String.valueOf(likes)));
    }

    private JSONObject offerCategory(Call c, Category k) {
        return o("name", k.name, "categoryRequest", categoryRequest(c, k), "parentCategory", k.parent != null ? offerCategory(c, k.parent) : null);
    }

    private static JSONObject categoryRequest(Call c, Category k) { return req(c.base + "/categories/" + k.id + "/offers", "GET", null, null); }

    private JSONArray categories(Call c, List<Category> list) {
        JSONArray r = new JSONArray();
        for (Category k : list) r.put(o("name", k.name, "categoryRequest", categoryRequest(c, k), "children", categories(c, k.children)));
        return r;
    }

    private Resp categoryOffers(Call c, Category k) throws JSONException {
        List<Offer> all = new ArrayList<>();
        for (Offer o : store.activeOffers(c.now)) if (k == null || store.inCategory(o, k)) all.add(o);
        JSONObject meta = new JSONObject();
        if (k != null) meta.put("category", o("name", k.name, "categoryRequest", categoryRequest(c, k), "children", categories(c, k.children)));
        String url = k != null && !c.path.equals("/offers") ? c.base + "/categories/" + k.id + "/offers" : c.base + "/offers";
        return json(one(offerPage(c, all, url, meta, k != null && c.path.equals("/offers") ? new String[] {"parentCategoryId", k.id} : new String[0])));
    }

    private Resp search(Call c) throws JSONException {
        String q = c.q("q");
        List<Offer> hits = store.search(q, c.now);
        JSONObject meta = o("alternateResults", false);
        if (hits.isEmpty() && q != null) {
            String alt = store.correct(q, c.now);
            List<Offer> other = alt != null ? store.search(alt, c.now) : new ArrayList<Offer>();
            if (!other.isEmpty()) {
                meta = o("alternateResults", true, "alternateSearchQuery", alt, "alternateCount", other.size(), "dymQueries", one(alt));
                hits = other;
                q = alt;
            }
        }
        String[] extra = q != null ? new String[] {"q", q} : new String[0];
        JSONObject page = offerPage(c, hits, c.base + "/search", meta, extra);
        JSONObject params = o("limit", String.valueOf(limit(c, 20)), "offset", String.valueOf(offset(c)), "sort", sort(c), "q", q);
        meta.put("searchRequest", req(c.base + "/search", "GET", null, params));
        return json(one(page));
    }

    /** One page of offers in the requested order, with the total and, while more remain, the next page's request. */
    private JSONObject offerPage(Call c, List<Offer> all, String url, JSONObject meta, String... extra) throws JSONException {
        int limit = limit(c, 20), offset = offset(c);
        String sort = sort(c);
        List<Offer> sorted = new ArrayList<>(all);
        sorted.sort(order(sort, c.now));
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(sorted.size(), offset + limit); i++) page.put(offer(c, sorted.get(i)));
        meta.put("count", sorted.size());
        if (offset + limit < sorted.size()) {
            JSONObject p = o("limit", String.valueOf(limit), "offset", String.valueOf(offset + limit), "sort", sort);
            for (int i = 0; i + 1 < extra.length; i += 2) p.put(extra[i], extra[i + 1]);
            meta.put("nextPageRequest", req(url, "GET", null, p));
        }
        return o("meta", meta, "offers", page);
    }

    private static int limit(Call c, int dflt) { int n = number(c.q("limit"), dflt); return n <= 0 ? dflt : Math.min(n, 100); }
    private static int offset(Call c) { return Math.max(0, number(c.q("offset"), 0)); }

    private static String sort(Call c) {
        String s = c.q("sort");
        return s != null && s.matches("(popular|newest|expiration_date|percent_off)_(asc|desc)") ? s : "newest_asc";
    }

    /** The app's sort keys: "newest_asc" is its "newest" choice, so newest first; "_desc" reverses it. */
    private Comparator<Offer> order(String sort, long now) {
        Comparator<Offer> r;
        if (sort.startsWith("popular")) r = Comparator.comparingInt((Offer o) -> store.popularity(o)).reversed();
        else if (sort.startsWith("expiration")) r = Comparator.comparingLong((Offer o) -> o.expires);
        else if (sort.startsWith("percent")) r = Comparator.comparingDouble((Offer o) -> o.pct).reversed();
        else r = Comparator.comparingLong((Offer o) -> o.started).reversed();
        boolean natural = sort.equals("popular_desc") || sort.equals("newest_asc") || sort.equals("expiration_date_asc") || sort.equals("percent_off_desc");
        return (natural ? r : r.reversed()).thenComparingInt((Offer o) -> o.id);
    }

    private JSONObject list(Call c, OfferList l) {
        return o("offerListId", l.id, "analyticsId", l.id, "uuid", "list-" + l.id, "name", l.name,
                "offerListRequest", req(c.base + "/lists/" + l.id, "GET", null, null),
                "imageRequest", req(c.base + "/img/list/" + l.id + "${listImageSize}.png", null, null, null), "imageColumnSize", l.columns);
    }

    private List<Offer> activeIn(OfferList l, long now) {
        List<Offer> r = new ArrayList<>();
        for (Integer id : l.offers) if (store.offers.get(id).expires > now) r.add(store.offers.get(id));
        return r;
    }

    private Resp featuredLists(Call c) {
        JSONArray r = new JSONArray();
        for (OfferList l : store.lists.values()) if (!activeIn(l, c.now).isEmpty()) r.put(list(c, l));
        return json(r);
    }

    private Resp listDetail(Call c, String id) throws JSONException {
        OfferList l = id.matches("\\d{1,9}") ? store.lists.get(Integer.valueOf(id)) : null;
        if (l == null) return error(404, "NA4041", "No such list.");
        JSONObject j = list(c, l);
        j.put("offers", offers(c, activeIn(l, c.now)));
        if (l.sponsor != null) j.put("sponsoringBrand", brand(c, store.brands.get(l.sponsor)));
        j.put("facebookInfo", o("facebookURL", c.base + "/share/list/" + l.id));
        return json(one(j));
    }

    private Resp sponsored(Call c) throws JSONException {
        List<Offer> r = new ArrayList<>();
        for (Offer o : store.activeOffers(c.now)) if (o.featured) r.add(o);
        return json(offers(c, r));
    }

    private Resp itemSearch(Call c) throws JSONException {
        String upc = c.q("itemId");
        List<Offer> found = new ArrayList<>(), similar = new ArrayList<>();
        for (Offer o : store.activeOffers(c.now)) {
            if (upc != null && o.upcs.contains(upc)) found.add(o);
            else for (String x : o.upcs) if (upc != null && upc.length() >= 6 && x.startsWith(upc.substring(0, 6))) { similar.add(o); break; }
        }
        if (similar.isEmpty()) {
            similar = store.activeOffers(c.now);
            similar.sort(order("popular_desc", c.now));
            similar = new ArrayList<>(similar.subList(0, Math.min(5, similar.size())));
        }
        JSONObject r = o("itemId", upc, "offerExists", !found.isEmpty(), "itemDetails", offers(c, found));
        if (found.isEmpty()) r.put("suggestedOffers", offers(c, similar));
        return json(one(r));
    }

    // ---- people, feed, badges, notifications ----

    private JSONObject picture(Call c, User f) {
        return req(c.base + "/img/facebook/" + f.id + "/picture?type=${fbPictureType}", null, null, null);
    }

    private JSONObject friend(Call c, User f, boolean publisher) {
        return o("name", f.name(), "imageRequest", picture(c, f), publisher ? "publisherRequest" : "friendRequest", req(c.base + "/friends/" + f.id, "GET", null, null),
                "friendSaving", f.privateSavings ? null : f.saved, "type", publisher ? "friend" : null);
    }

    private Resp friends(Call c) throws JSONException {
        JSONArray list = new JSONArray();
        for (String f : c.user.friends) if (store.users.containsKey(f)) list.put(friend(c, store.users.get(f), false));
        if (list.length() == 0) return json(new JSONArray());
        return json(one(o("meta", o("count", list.length()), "friends", list, "userMetaData", meta(c.user))));
    }

    private Resp friendDetail(Call c, String id) throws JSONException {
        User f = store.users.get(id);
        if (f == null || (f != c.user && !c.user.friends.contains(id))) return error(404, "NA4042", "This person is not among your friends.");
        JSONArray mutual = new JSONArray();
        for (String x : f.friends) if (c.user.friends.contains(x) && store.users.containsKey(x)) mutual.put(friend(c, store.users.get(x), false));
        List<Offer> open = new ArrayList<>();
        for (Entry e : f.list.values()) if (!e.priv || f == c.user) open.add(store.offers.get(e.offerId));
        JSONArray badges = new JSONArray();
        for (Milestone m : store.milestones) if (f.earned.containsKey(m.id)) badges.put(milestone(c, m, true));
        return json(one(o("name", f.name(), "friendRequest", req(c.base + "/friends/" + f.id, "GET", null, null), "imageRequest", picture(c, f),
                "totalSaved", f.privateSavings && f != c.user ? null : money(f.saved), "totalFriends", String.valueOf(f.friends.size()),
                "redeemCount", String.valueOf(f.redeemCount), "joinedDate", date("M/d/yyyy", f.since), "startedUsing", f.since,
                "mutualFriends", mutual, "offers", offers(c, open), "milestones", badges)));
    }

    private JSONObject milestone(Call c, Milestone m, boolean done) {
        return o("title", m.title, "message", m.message, "accomplished", done,
                "imageRequest", req(c.base + "/img/milestone/" + m.id + (done ? "" : "-locked") + "${milestoneImageSize}.png", null, null, null));
    }

    private JSONArray milestones(Call c, User u) {
        JSONArray r = new JSONArray();
        for (Milestone m : store.milestones) r.put(milestone(c, m, u.earned.containsKey(m.id)));
        return r;
    }

    private JSONObject accomplishment(Call c, Milestone m) {
        return o("title", m.title, "message", "You earned the " + m.title + " badge.", "milestone", milestone(c, m, true));
    }

    private Resp accomplishments(Call c) throws JSONException {
        long since = parseTime(c.query.get("since"), c.now);
        JSONArray r = new JSONArray();
        for (Milestone m : store.milestones) {
            Long at = c.user.earned.get(m.id);
            if (at != null && at > since) r.put(accomplishment(c, m));
        }
        return json(one(o("meta", o("timestamp", iso(c.now)), "accomplishments", r, "userMetaData", meta(c.user))));
    }

    /** The caller's feed, newest first: own activity, friends' public activity and the team's posts. */
    private Resp news(Call c) throws JSONException {
        User u = c.user;
        List<Event> feed = new ArrayList<>();
        for (Event e : store.events) {
            if (e.actor == null || e.actor.equals(u.id) || (u.friends.contains(e.actor) && !e.priv && store.users.containsKey(e.actor))) feed.add(e);
        }
        feed.sort(Comparator.comparingLong((Event e) -> e.when).reversed().thenComparing(Comparator.comparingInt((Event e) -> e.id).reversed()));
        int limit = limit(c, 10), offset = offset(c);
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(feed.size(), offset + limit); i++) items.put(newsItem(c, feed.get(i)));
        JSONObject meta = new JSONObject();
        if (offset + limit < feed.size()) meta.put("nextPageRequest", req(c.base + "/me/news", "GET", null, o("limit", String.valueOf(limit), "offset", String.valueOf(offset + limit))));
        return json(one(o("newsItems", items, "meta", meta, "userMetaData", meta(u))));
    }

    private JSONObject newsItem(Call c, Event e) throws JSONException {
        JSONObject j = o("uuid", e.id, "timeSincePublication", ago(c.now - e.when));
        if (e.actor == null) {
            j.put("type", e.kind);
            j.put("message", e.message);
            j.put("publisher", o("name", "Social Savings", "type", "cartwheel", "imageRequest", req(c.base + "/img/publisher/team${productImageSize}.png", null, null, null)));
            if (e.kind.equals("imageNewsItem")) j.put("imageRequest", req(c.base + "/img/news/" + e.id + "${newsItemImageSize}.png", null, null, null));
        } else {
            User a = store.users.get(e.actor);
            boolean you = a == c.user;
            String who = you ? "You" : "<b>" + a.name() + "</b>";
            j.put("type", you ? "you" + e.kind + "NewsItem" : e.kind.equals("Joined") ? "friendsJoinedNewsItem" : "friend" + e.kind + "NewsItem");
            j.put("publisher", friend(c, a, true));
            if (e.kind.equals("Joined")) j.put("message", who + " joined Social Savings.");
            else if (e.kind.equals("Earned")) {
                Milestone m = store.milestone(e.milestone);
                j.put("message", who + " earned the <b>" + m.title + "</b> badge.");
                j.put("milestoneAccomplishments", one(accomplishment(c, m)));
                j.put("milestoneAccomplishmentCount", 1);
            } else {
                Offer o = store.offers.get(e.offers.get(0));
                j.put("message", who + " " + e.kind.toLowerCase(Locale.US) + " <b>" + o.value + " " + o.title + "</b>.");
            }
        }
        if (!e.offers.isEmpty()) {
            List<Offer> list = new ArrayList<>();
            for (Integer id : e.offers) list.add(store.offers.get(id));
            j.put("offers", offers(c, list));
            j.put("offerCount", list.size());
        }
        if (!e.lists.isEmpty()) {
            JSONArray ls = new JSONArray();
            for (Integer id : e.lists) ls.put(list(c, store.lists.get(id)));
            j.put("lists", ls);
            j.put("listCount", ls.length());
        }
        return j;
    }

    private Resp notifications(Call c, boolean unreadOnly) throws JSONException {
        List<Note> notes = new ArrayList<>(c.user.notes);
        notes.sort(Comparator.comparingLong((Note n) -> n.when).reversed());
        JSONArray r = new JSONArray();
        for (Note n : notes) {
            if (unreadOnly && n.read) continue;
            r.put(o("type", n.type, "when", iso(n.when), "text", n.text, "read", n.read, "age", ago(c.now - n.when),
                    "httpRequest", n.type.equals("DAILY_LIMIT") ? null : req(c.base + (n.link != null ? n.link : "/me/profile"), "GET", null, null)));
        }
        return json(one(o("notifications", r, "actions", o("markAllRead", req(c.base + "/me/notifications/read", "DELETE", null, null)), "userMetaData", meta(c.user))));
    }

    private Resp status(Call c) throws JSONException {
        double all = 0;
        for (User x : store.users.values()) all += x.saved;
        int soon = 0;
        for (Entry e : c.user.list.values()) if (store.offers.get(e.offerId).expires - c.now < 3 * Store.DAY) soon++;
        return json(one(o("totalSaved", money(all), "welcomeTitle", "Welcome back, " + c.user.first + "!",
                "welcomeDetail", store.filled(c.user) + " of " + store.earned(c.user) + " spots in use; " + soon + " expiring within 3 days.",
                "userMetaData", meta(c.user))));
    }

    // ---- pages and images ----

    private Resp page(Call c, String[] s) throws JSONException {
        String title, text;
        if (s[1].equals("pages") && store.pages.has(s[2])) {
            title = store.pages.getJSONObject(s[2]).getString("title");
            text = store.pages.getJSONObject(s[2]).getString("text");
        } else if (s[1].equals("pages") && s[2].equals("redeem-online")) {
            title = "Redeem online";
            StringBuilder sb = new StringBuilder();
            for (User u : store.users.values()) if (u.barcode.equals(c.q("barcode")))
                for (Entry e : u.list.values()) if (store.offers.get(e.offerId).online) sb.append(store.offers.get(e.offerId).value).append(' ').append(store.offers.get(e.offerId).title).append(". ");
            text = sb.length() > 0 ? "Applied at online checkout: " + sb : "No online offers for this barcode.";
        } else if (s.length == 4 && s[1].equals("share") && s[2].equals("offer") && store.offer(s[3]) != null) {
            Offer o = store.offer(s[3]);
            title = o.value + " " + o.title;
            text = o.desc + " Valid through " + date("M/d/yyyy", o.expires) + ".";
        } else if (s.length == 4 && s[1].equals("share") && s[2].equals("list") && s[3].matches("\\d{1,9}") && store.lists.containsKey(Integer.valueOf(s[3]))) {
            OfferList l = store.lists.get(Integer.valueOf(s[3]));
            title = l.name;
            text = activeIn(l, c.now).size() + " offers in this collection.";
        } else if (s.length == 4 && s[1].equals("share") && s[2].equals("mylist") && store.users.containsKey(s[3])) {
            User u = store.users.get(s[3]);
            title = u.first + "'s list";
            StringBuilder sb = new StringBuilder();
            for (Entry e : u.list.values()) if (!e.priv) sb.append(store.offers.get(e.offerId).value).append(' ').append(store.offers.get(e.offerId).title).append(". ");
            text = sb.toString();
        } else if (s.length == 4 && s[1].equals("share") && s[2].equals("brand") && store.brands.containsKey(s[3])) {
            title = store.brands.get(s[3]).name;
            text = "Offers from " + title + ".";
        } else {
            return error(404, "NA4043", "No such page.");
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1><p>" + esc(text) + "</p></body></html>";
        return new Resp(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A solid-colour PNG of the requested size (from "_WxH" or the Facebook type), coloured by the image's name. */
    private Resp image(Call c, String path) throws IOException {
        int w = 100, h = 100;
        Matcher m = SIZE.matcher(path);
        if (m.find()) { w = Integer.parseInt(m.group(1)); h = Integer.parseInt(m.group(2)); }
        else if (path.startsWith("/img/facebook/")) { String t = String.valueOf(c.q("type")); w = h = t.equals("large") ? 200 : t.equals("normal") ? 100 : 50; }
        w = Math.max(1, Math.min(w, 1024)); h = Math.max(1, Math.min(h, 1024));
        int hash = SIZE.matcher(path).replaceAll("").hashCode();
        return new Resp(200, "image/png", png(w, h, 0x404040 | (hash & 0xBFBFBF)));
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) { row[1 + 3 * x] = (byte) (rgb >> 16); row[2 + 3 * x] = (byte) (rgb >> 8); row[3 + 3 * x] = (byte) rgb; }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) { for (int y = 0; y < h; y++) z.write(row); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---- helpers ----

    /** An HttpRequest as the app parses it; headers and parameters go as JSON text, which every reader accepts. */
    static JSONObject req(String url, String method, JSONObject headers, JSONObject parameters) {
        return o("url", url, "method", method, "headers", headers != null ? headers.toString() : null, "parameters", parameters != null ? parameters.toString() : null);
    }

    /** A JSON object from key/value pairs; null values are left out. */
    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) j.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    static JSONArray one(Object x) { return new JSONArray().put(x); }

    static Resp json(Object body) { return new Resp(200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8)); }

    static Resp error(int code, String errorCode, String message) {
        return new Resp(code, "application/json; charset=utf-8", o("errorCode", errorCode, "errorMessage", message).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The e-mail shown for a login; Facebook and Google ones have none here, so the person's own or their name. */
    private String email(User u, String type) {
        Account a = Store.account(u, type);
        return a != null && a.email != null ? a.email : u.email != null ? u.email : u.name();
    }

    private static Boolean bool(Object v) {
        String s = v == null ? "" : v.toString().trim();
        return s.equalsIgnoreCase("true") ? Boolean.TRUE : s.equalsIgnoreCase("false") ? Boolean.FALSE : null;
    }

    private static int number(String s, int dflt) {
        try { return s != null ? Integer.parseInt(s.trim()) : dflt; } catch (NumberFormatException e) { return dflt; }
    }

    static String money(double v) { return String.format(Locale.US, "$%,.2f", v); }

    static String date(String pattern, long when) { return new SimpleDateFormat(pattern, Locale.US).format(new Date(when)); }

    static String iso(long when) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(when));
    }

    /** An ISO-8601 time as the app sends or echoes it (its '+' arrives decoded as a space); else dflt. */
    static long parseTime(String s, long dflt) {
        if (Store.blank(s)) return dflt;
        String t = s.trim().replace(' ', '+').replace("Z", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String p : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ"}) {
            try { return new SimpleDateFormat(p, Locale.US).parse(t).getTime(); } catch (ParseException e) { /* next */ }
        }
        return dflt;
    }

    static String ago(long ms) {
        long min = Math.max(0, ms) / 60000;
        return min < 1 ? "now" : min < 60 ? min + "m" : min < 1440 ? min / 60 + "h" : min < 10080 ? min / 1440 + "d" : min / 10080 + "w";
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static String field(String header, String name) {
        if (header == null) return null;
        Matcher m = Pattern.compile("(?:^|\\s)" + name + "=(\\S+)").matcher(header);
        return m.find() && !"null".equals(m.group(1)) ? m.group(1) : null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
