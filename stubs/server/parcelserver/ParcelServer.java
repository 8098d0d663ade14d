/*
 * Serves the app's REST calls over HTTPS on the loopback address, answering from an in-memory
 * Store. handle turns each exchange into a lowercased path, a map of lowercased query keys, a JSON
 * body and the Authorization header, then calls route while holding the store's lock, so each
 * request reads and changes the store alone. route serves the token-issuing and open calls first,
 * then checks the bearer token against the set newToken fills, then dispatches by method and path,
 * with two prefix routes that take an id from the path. Tokens and OTPs are guarded by the
 * server's own monitor. Callers create it with start, read port because the system picks it, and
 * end it with stop.
 */
package parcelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import parcelserver.Store.Access;
import parcelserver.Store.Condo;
import parcelserver.Store.Delivery;
import parcelserver.Store.Locker;
import parcelserver.Store.Mapping;
import parcelserver.Store.User;

/**
 * Stand-in for the app's REST server (global.Base_ServerName, contract in server.md): HTTPS on
 * 127.0.0.1 with the self-signed certificate stubs/server/localhost.p12, fresh data from
 * stubs/server/seed.json on each start, every answer computed from the live Store. The three token
 * endpoints issue hex tokens; every other endpoint but the five open ones answers 401 to a token it
 * did not issue. GetOTP writes its code to the log as the stand-in of the SMS.
 */
public class ParcelServer {

    /**
     * Relative path, so it resolves against the working directory of the JVM running the server.
     */
    static final String DIR = "stubs/server/";
    /**
     * The same password unlocks the PKCS12 store and the key inside it; kmf.init needs it a second
     * time for the key.
     */
    static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * route compares these against paths that handle has already lowercased, so the constants must
     * stay lowercase or their cases never match.
     */
    static final String TW = "/twisterapi/api", LK = "/twisterlocker/api", SB = "/twistersharebox/api";

    private final HttpsServer http;
    /**
     * A cached pool gives each exchange its own thread; stop shuts it down together with the HTTP
     * server.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Store store;
    /**
     * Issued tokens are never removed, so a token stays valid until this server stops; guarded by
     * this.
     */
    private final Set<String> tokens = new HashSet<>();
    /**
     * One code per phone number: a later GetOTP for the same number replaces the earlier code.
     */
    private final Map<String, String> otps = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** "METHOD /path?query -> status" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Loads the store before setting up TLS; any failure propagates to start, which wraps it.
     */
    private ParcelServer() throws Exception {
        store = Store.load(DIR + "seed.json");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "localhost.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        // the first TLS provider: under Robolectric that is Conscrypt, whose presence breaks the JDK's own engine
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and a null random make SSLContext use its defaults; the server
        // itself needs only the key managers.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which port() reports; a backlog of 0 means the
        // system default.
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // A single context at "/" sends every path to handle, so unknown paths are answered by
        // route, not by the HTTP server.
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static ParcelServer start() {
        try {
            ParcelServer s = new ParcelServer();
            s.http.start();
            return s;
        } catch (Exception e) {
            // Turns the constructor's checked exceptions into an unchecked one that keeps the
            // cause.
            throw new IllegalStateException("parcel server did not start", e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        // Stops with no grace delay; shutdownNow then interrupts any handler thread still running.
        http.stop(0);
        executor.shutdownNow();
    }

    public Store store() {
        return store;
    }

    /** The last OTP sent to this phone, or null. */
    public synchronized String lastOtp(String telephone) {
        // Read under the same monitor that getOtp writes under.
        return otps.get(telephone);
    }

    private static class Reply {
        final int code;
        final String body;

        Reply(int code, Object body) {
            this.code = code;
            // String.valueOf lets a JSONObject or JSONArray body serialize through toString, and
            // turns a null body into the text null.
            this.body = String.valueOf(body);
        }
    }

    private void handle(HttpExchange ex) {
        Reply r;
        try {
            // Lowercases the path and strips trailing slashes, so "/TwisterLocker/api/GetOTP/"
            // becomes "/twisterlocker/api/getotp" and matches its case.
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT).replaceAll("/+$", "");
            Map<String, String> q = new HashMap<>();
            String query = ex.getRequestURI().getQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                // A pair without '=' or with an empty key is dropped; a repeated key keeps its
                // last value.
                if (eq > 0) {
                    q.put(pair.substring(0, eq).toLowerCase(Locale.ROOT), pair.substring(eq + 1));
                }
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                byte[] b = new byte[4096];
                // Copies the body in 4096-byte chunks until read returns no more data.
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
            }
            String text = buf.toString("UTF-8").trim();
            // Only a body starting with "{" is parsed; an empty, array or form body gives an empty
            // object, so handlers fall back to their optString defaults. A body that starts with
            // "{" but does not parse throws and becomes a 500.
            JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Handlers change the store's lists without locks of their own, so this lock is what
            // keeps concurrent requests from interleaving.
            synchronized (store) {
                r = route(ex.getRequestMethod(), path, q, body, auth == null ? "" : auth.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in parsing or routing ends as a 500 with an empty JSON object.
            r = new Reply(500, new JSONObject().toString());
        }
        // Recorded before the response is written, so the status appears even if sending fails.
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.code);
        try {
            byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
            // The content type follows the body's first character: bare tokens and other text go
            // out as text/plain.
            ex.getResponseHeaders().set("Content-Type", r.body.startsWith("{") || r.body.startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
            ex.sendResponseHeaders(r.code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the exchange is released even when writing the response fails.
            ex.close();
        }
    }

    private Reply route(String method, String p, Map<String, String> q, JSONObject body, String auth) throws Exception {
        // For example "GET /twisterlocker/api/getotp"; the method keeps its case and the path is
        // already lowercased.
        String call = method + " " + p;
        // token endpoints and the open endpoints
        switch (call) {
            case "POST " + TW + "/hello":
                // The hello token comes back as bare hex text, unlike the two token calls below,
                // which wrap it in JSON.
                return new Reply(200, newToken());
            case "POST " + LK + "/token":
            case "POST " + SB + "/token":
                return new Reply(200, new JSONObject().put("token", newToken()));
            case "GET " + LK + "/getotp":
                return getOtp(q.get("telnum"));
            case "GET " + LK + "/customeruser/getpublicuserbytelnum":
                return new Reply(200, userJson(q.get("telnum"), true));
            case "GET " + LK + "/customeruser/getuserbytelnum":
                // An unknown phone gets an empty array rather than the blank user that
                // getpublicuserbytelnum returns.
                return store.userByTel(q.get("telnum")) == null ? new Reply(200, "[]") : new Reply(200, userJson(q.get("telnum"), false));
            case "GET " + LK + "/lockerinfo/getpublicstatusbylocker":
                return publicStatus(store.locker(q.get("lockercode")));
            case "GET " + LK + "/lockerinfo/getallstatusboxlocker":
                // String.valueOf turns a missing telnum into the text null instead of a null
                // reference.
                return allStatus(store.locker(q.get("lockercode")), String.valueOf(q.get("telnum")));
            default:
        }
        // Takes the text after the last space, so "Bearer 3fa9…" yields "3fa9…" and a header with
        // no space is used whole. A missing header gives "", which newToken never issues.
        String token = auth.substring(auth.lastIndexOf(' ') + 1);
        // Read under the same monitor newToken writes under.
        synchronized (this) {
            if (!tokens.contains(token)) {
                // Reached only after the open cases have missed, so open endpoints never see this
                // check, and an unknown path without a valid token gets 401 rather than 404.
                return new Reply(401, new JSONObject().put("message", "Unauthorized"));
            }
        }
        switch (call) {
            case "GET " + TW + "/customeruser/getbytelephone":
                return getByTelephone(q.get("telephone"));
            case "POST " + TW + "/customeruser/createorupdate":
                return createOrUpdate(body);
            case "GET " + LK + "/lockerusermapping/getmappingbytelnum":
                return mappingsByTel(q.get("telnum"));
            case "GET " + LK + "/lockerusermapping/getmappingbylockercode":
                return mappingsByLocker(store.locker(q.get("lockercode")));
            case "DELETE " + LK + "/lockerusermapping/removemappingmanyid":
                // A missing manyid becomes the text null, which matches no mapping and so yields
                // NotFound.
                return removeMappings(String.valueOf(q.get("manyid")));
            case "GET " + LK + "/lockerinfo/getlockerbyqrcode":
                return lockerByQRCode(store.locker(q.get("lockercode")));
            case "GET " + LK + "/lockeraccess/getlockeraccess":
                return accesses(q.get("lockercode"));
            case "POST " + LK + "/lockeraccess":
                return addAccess(body);
            case "GET " + LK + "/logopenlocker/gethistoryopenlocker":
                return history(q.get("lockercode"), q.get("startdate"), q.get("enddate"));
            case "POST " + LK + "/logdelivery":
                return logDelivery(body);
            case "POST " + SB + "/lockerusermapping":
                return addCardLocker(body);
            case "GET " + SB + "/condoregister/getcondoregisterbytelno":
                return condoByTelno(q.get("ownertelno"), q.get("telno"));
            case "GET " + SB + "/condoregister/getcondoregisterbylocker":
                return condoByLocker(q.get("ownertelno"), q.get("telno"), store.locker(q.get("lockercode")));
            default:
        }
        // Prefix routes are tried after the exact ones, and the id is the rest of the lowercased
        // path: "PUT …/lockerinfo/12" looks up locker "12".
        if (method.equals("PUT") && p.startsWith(LK + "/lockerinfo/")) {
            return putLocker(store.lockerById(p.substring((LK + "/lockerinfo/").length())), body);
        }
        if (method.equals("DELETE") && p.startsWith(LK + "/lockeraccess/")) {
            return deleteAccess(p.substring((LK + "/lockeraccess/").length()));
        }
        // Reached only by a request with a valid token whose method and path match nothing above.
        return new Reply(404, new JSONObject().put("status", "NotFound"));
    }

    /**
     * Turns 16 random bytes into 32 lowercase hex characters and records the token before
     * returning it, so it is valid as soon as the caller has it.
     */
    private synchronized String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        tokens.add(s.toString());
        return s.toString();
    }

    private Reply getOtp(String tel) throws Exception {
        // nextInt(1000000) gives 0 to 999999, padded to six digits, so 42 becomes "000042".
        String otp = String.format("%06d", random.nextInt(1000000));
        synchronized (this) {
            otps.put(tel, otp);
        }
        System.out.println("[parcelserver] SMS to " + tel + ": OTP " + otp);
        return new Reply(200, new JSONObject().put("OTP", otp));
    }

    // ---- users

    private static String now() {
        // Local time to the second with no zone. The fixed-width form makes plain string
        // comparison follow time order, which liveAccess and accesses rely on.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    /** The record, or a blank one ("" for its texts, 0 for its numbers) when there is none. */
    private static <T> T orBlank(T record, Supplier<T> blank) throws Exception {
        // Callers can read fields from the result without checking for a missing record.
        return record != null ? record : Store.fill(blank.get(), new JSONObject());
    }

    private static String name(User u) {
        // trim drops the joining space when either part is blank, so two blank names give "".
        return (u.firstName + " " + u.lastName).trim();
    }

    private JSONObject userJson(String tel, boolean withStatus) throws Exception {
        User u = orBlank(store.userByTel(tel), User::new);
        // A blank record's id is "", so an unknown phone is told apart by an empty id.
        boolean known = !u.id.isEmpty();
        JSONObject o = new JSONObject().put("id", u.id).put("firstName", u.firstName).put("lastName", u.lastName)
                .put("telephone", u.telephone).put("email", u.email);
        for (String k : new String[] {"facebookToken", "lineToken", "googleToken", "username", "password", "birthday", "sex",
                "citizenId", "passportId", "countryId", "passportIssuePlace", "age", "remoteNotificationId", "image", "languageId"}) {
            // These keys are always sent as empty strings, for known and unknown users alike.
            o.put(k, "");
        }
        o.put("createDate", u.createDate).put("updateDate", u.updateDate).put("statusId", known ? "1" : "")
                .put("point", known ? "0" : "").put("uniqueId", u.uniqueId).put("coinAmount", known ? "0" : "");
        // Only the public lookup adds authorize and statusPublic; both are empty for an unknown
        // phone.
        if (withStatus) {
            o.put("authorize", known ? "Registry" : "").put("statusPublic", known ? "1" : "");
        }
        return o;
    }

    private Reply getByTelephone(String tel) throws Exception {
        User u = orBlank(store.userByTel(tel), User::new);
        // Echoes the requested number even for an unknown user, whose id is blank.
        return new Reply(200, new JSONObject().put("id", u.id).put("telephone", tel)
                .put("firstName", u.firstName).put("lastName", u.lastName).put("email", u.email));
    }

    /**
     * Users are keyed by telephone: an unknown number creates a user whose id comes from
     * Store.nextId over the existing ids read as integers, and a known one is updated in place.
     */
    private Reply createOrUpdate(JSONObject b) throws Exception {
        String tel = b.optString("telephone");
        User u = store.userByTel(tel);
        if (u == null) {
            u = Store.fill(new User(), new JSONObject());
            u.id = String.valueOf(Store.nextId(store.users, x -> Integer.parseInt(x.id)));
            u.telephone = tel;
            u.createDate = now();
            store.users.add(u);
        }
        // Each of these four fields is overwritten, and optString turns a key missing from the
        // body into "", so an update without email clears the stored email.
        u.firstName = b.optString("firstName");
        u.lastName = b.optString("lastName");
        u.email = b.optString("email");
        u.uniqueId = b.optString("uniqueId");
        u.updateDate = now();
        return new Reply(200, new JSONObject().put("status", "Success").put("id", u.id));
    }

    // ---- lockers and mappings

    private static JSONObject lockerJson(Locker l) throws Exception {
        // put returns the same object, so callers chain their extra keys onto this shared set of
        // locker fields.
        return new JSONObject().put("lockerID", l.lockerID).put("lockerCode", l.lockerCode).put("lockerName", l.lockerName)
                .put("lockerTypeCode", l.lockerTypeCode).put("registryCode", l.registryCode).put("publicName", l.publicName)
                .put("lockerPassword", l.lockerPassword).put("lockerAddress", l.lockerAddress).put("zoneID", l.zoneID)
                .put("lockerLat", l.lockerLat).put("lockerLon", l.lockerLon).put("lockerActive", l.lockerActive)
                .put("lockerqtybox", l.lockerqtybox);
    }

    private Reply mappingsByTel(String tel) throws Exception {
        JSONArray a = new JSONArray();
        User u = store.userByTel(tel);
        for (Mapping m : store.mappings) {
            Locker l = store.lockerById(m.lockerID);
            // An unknown phone gives an empty array, and a mapping whose locker no longer exists
            // is skipped.
            if (u != null && m.userID.equals(u.id) && l != null) {
                a.put(lockerJson(l).put("mappingID", m.mappingID).put("userID", u.id).put("firstName", u.firstName)
                        .put("lastName", u.lastName).put("telephone", u.telephone));
            }
        }
        return new Reply(200, a);
    }

    private Reply mappingsByLocker(Locker l) throws Exception {
        JSONArray a = new JSONArray();
        for (Mapping m : store.mappings) {
            User u = store.userById(m.userID);
            if (l != null && m.lockerID.equals(l.lockerID) && u != null) {
                // Here mappingID goes out as text, while mappingsByTel sends the stored value as
                // it is.
                a.put(new JSONObject().put("mappingID", String.valueOf(m.mappingID)).put("userID", u.id)
                        .put("firstName", u.firstName).put("lastName", u.lastName).put("telephone", u.telephone));
            }
        }
        return new Reply(200, a);
    }

    private Reply removeMappings(String manyID) throws Exception {
        Set<String> ids = new HashSet<>();
        // Ids are comma-separated and compared as text, so "3,7" removes mappings 3 and 7, while "
        // 7" with a space matches nothing.
        Collections.addAll(ids, manyID.split(","));
        int before = store.mappings.size();
        store.mappings.removeIf(m -> ids.contains(String.valueOf(m.mappingID)));
        // Success when at least one mapping was removed.
        return new Reply(200, new JSONObject().put("status", store.mappings.size() < before ? "Success" : "NotFound"));
    }

    private Reply lockerByQRCode(Locker l) throws Exception {
        if (l == null) {
            // An unknown locker code still gets 200, with an empty array.
            return new Reply(200, "[]");
        }
        JSONObject o = lockerJson(l).put("createdBy", l.createdBy).put("createdDate", l.createdDate)
                .put("updatedBy", l.updatedBy).put("updatedDate", l.updatedDate);
        return new Reply(200, o);
    }

    private Reply putLocker(Locker l, JSONObject b) throws Exception {
        if (l == null) {
            return new Reply(404, new JSONObject().put("status", "NotFound"));
        }
        // LockerName with a capital L takes precedence over lockerName, and each field missing
        // from the body keeps its value. updatedBy is the exception: it becomes "" when absent.
        l.lockerName = b.has("LockerName") ? b.getString("LockerName") : b.optString("lockerName", l.lockerName);
        l.lockerAddress = b.optString("lockerAddress", l.lockerAddress);
        l.lockerLat = b.optDouble("lockerLat", l.lockerLat);
        l.lockerLon = b.optDouble("lockerLon", l.lockerLon);
        // The body key is zoneId, while the JSON answers use zoneID.
        l.zoneID = b.optString("zoneId", l.zoneID);
        l.lockerActive = b.optString("lockerActive", l.lockerActive);
        l.updatedBy = b.optString("updatedBy");
        l.updatedDate = now();
        User u = store.userById(b.optString("userID"));
        // Naming an existing user in userID links that user to the locker, unless a mapping
        // already exists.
        if (u != null && store.mapping(l.lockerID, u.id) == null) {
            addMapping(l, u);
        }
        return new Reply(200, new JSONObject().put("status", "Success"));
    }

    private void addMapping(Locker l, User u) {
        Mapping m = new Mapping();
        // The id comes from Store.nextId over the existing mapping ids.
        m.mappingID = Store.nextId(store.mappings, x -> x.mappingID);
        m.lockerID = l.lockerID;
        m.userID = u.id;
        store.mappings.add(m);
    }

    /**
     * A type P locker added by card: the caller must be a condo admin; the locker joins that condo.
     * The app sends as cardCode the second part of the scanned card (lockerCode,registryCode).
     */
    private Reply addCardLocker(JSONObject b) throws Exception {
        User u = store.userByTel(b.optString("telNo"));
        // The card is the type P locker whose registryCode equals cardCode.
        Locker card = Store.first(store.lockers, l -> l.lockerTypeCode.equals("P") && l.registryCode.equals(b.optString("cardCode")));
        Condo condo = adminCondo(b.optString("telNo"));
        String status;
        // The checks run in this order, so a registered phone with an unknown card gets
        // CardNotFound even if it administers no condo.
        if (u == null) {
            status = "UserNotRegisterApp";
        } else if (card == null) {
            status = "CardNotFound";
        } else if (condo == null) {
            status = "AdminNotRegister";
        } else if (store.mapping(card.lockerID, u.id) != null) {
            status = "AlreadyMapped";
        } else {
            addMapping(card, u);
            // An empty or missing lockerName leaves the card's name unchanged.
            if (!b.optString("lockerName").isEmpty()) {
                card.lockerName = b.optString("lockerName");
            }
            // Prevents a locker from being listed twice in the condo.
            if (!condo.lockerIDs.contains(card.lockerID)) {
                condo.lockerIDs.add(card.lockerID);
            }
            status = "Success";
        }
        return new Reply(200, new JSONObject().put("status", status));
    }

    // ---- box status, grants, history, deliveries

    private Reply publicStatus(Locker l) throws Exception {
        if (l == null) {
            return new Reply(404, new JSONObject().put("status", "NotFound"));
        }
        JSONArray boxes = new JSONArray();
        // Boxes are numbered from 1 to lockerqtybox; an empty box gets a blank delivery, so its
        // names and phone numbers come out as "".
        for (int box = 1; box <= l.lockerqtybox; box++) {
            Delivery in = store.content(l.lockerCode, box);
            Delivery d = orBlank(in, Delivery::new);
            User by = orBlank(store.userById(d.userID), User::new);
            User to = orBlank(store.userById(d.customerUserId), User::new);
            boxes.put(new JSONObject().put("boxID", box)
                    .put("UserDeliveryID", d.userID).put("NameDelivery", name(by)).put("TelDelivery", by.telephone)
                    .put("UserReceiveID", d.customerUserId).put("NameReceive", name(to)).put("TelReceive", to.telephone)
                    .put("statusBox", in == null ? "Empty" : "Full").put("createdDate", d.createdDate)
                    .put("transnumDelivery", d.transnumDelivery).put("sentby", d.sentby));
        }
        return new Reply(200, lockerJson(l).put("PublicAllBoxId", boxes));
    }

    /** The grant of this phone on this box that holds now, or null. */
    private Access liveAccess(String lockerCode, int box, String tel) {
        // Box 0 matches a grant on any box. A grant holds when validDate ≤ now < expireDate,
        // compared as text, so it lapses at the exact second of its expiry.
        String now = now();
        for (Access a : store.accesses) {
            if (a.lockerCode.equals(lockerCode) && (box == 0 || a.boxID == box) && a.guestTelnum.equals(tel)
                    && a.validDate.compareTo(now) <= 0 && a.expireDate.compareTo(now) > 0) {
                return a;
            }
        }
        return null;
    }

    private Reply allStatus(Locker l, String tel) throws Exception {
        if (l == null) {
            return new Reply(404, new JSONObject().put("status", "NotFound"));
        }
        User u = store.userByTel(tel);
        Mapping m = u == null ? null : store.mapping(l.lockerID, u.id);
        JSONArray boxes = new JSONArray();
        for (int box = 1; box <= l.lockerqtybox; box++) {
            Delivery in = store.content(l.lockerCode, box);
            Delivery d = orBlank(in, Delivery::new);
            Access a = liveAccess(l.lockerCode, box, tel);
            // A mapping or a live grant makes the box Owner. Without either, a box listed in
            // publicBoxes is PUBLIC and any other box is NotAccess.
            String authorize = m != null || a != null ? "Owner" : l.publicBoxes.contains(box) ? "PUBLIC" : "NotAccess";
            JSONArray po = new JSONArray();
            if (in != null) {
                po.put(new JSONObject().put("id", d.deliveryID).put("createDate", d.createdDate).put("customerUserId", d.customerUserId));
            }
            boxes.put(new JSONObject().put("boxID", box).put("accessID", a == null ? 0 : a.accessID)
                    .put("statusAccess", a == null ? "" : a.status).put("authorize", authorize)
                    .put("statusBox", in == null ? "Empty" : "Full").put("customerUserId", d.customerUserId)
                    .put("transnumDelivery", d.transnumDelivery).put("POId", po));
        }
        // Owner when mapped, Guest when any live grant exists on any box of the locker, otherwise
        // PUBLIC.
        String userType = m != null ? "Owner" : liveAccess(l.lockerCode, 0, tel) != null ? "Guest" : "PUBLIC";
        // Without a mapping, mappingID is the text "0" and userID is "".
        return new Reply(200, lockerJson(l).put("mappingID", m == null ? "0" : String.valueOf(m.mappingID))
                .put("userID", u == null ? "" : u.id).put("userType", userType).put("LockerBoxId", boxes));
    }

    private Reply accesses(String lockerCode) throws Exception {
        JSONArray a = new JSONArray();
        String now = now();
        for (Access x : store.accesses) {
            // Lists every unexpired grant, including grants whose validDate is still in the
            // future.
            if (x.lockerCode.equals(lockerCode) && x.expireDate.compareTo(now) > 0) {
                User guest = orBlank(store.userByTel(x.guestTelnum), User::new);
                // The grant's createdBy is looked up as the granting owner's phone number.
                User owner = orBlank(store.userByTel(x.createdBy), User::new);
                a.put(new JSONObject().put("accessID", String.valueOf(x.accessID)).put("lockerCode", x.lockerCode)
                        .put("boxID", x.boxID).put("guestTelnum", x.guestTelnum).put("validDate", x.validDate)
                        .put("expireDate", x.expireDate).put("guestfirstName", guest.firstName)
                        .put("guestlastName", guest.lastName).put("status", x.status)
                        .put("allowBy", x.createdBy).put("firstName", owner.firstName).put("lastName", owner.lastName));
            }
        }
        return new Reply(200, a);
    }

    private Reply addAccess(JSONObject b) throws Exception {
        Access a = Store.fill(new Access(), b);
        // Any accessID in the body is replaced by the next free id.
        a.accessID = Store.nextId(store.accesses, x -> x.accessID);
        store.accesses.add(a);
        return new Reply(200, new JSONObject().put("status", "Success").put("accessID", a.accessID));
    }

    private Reply deleteAccess(String id) throws Exception {
        // The id is compared as text, so "07" does not match grant 7.
        boolean removed = store.accesses.removeIf(a -> String.valueOf(a.accessID).equals(id));
        return new Reply(200, new JSONObject().put("status", removed ? "Success" : "NotFound"));
    }

    private Reply history(String lockerCode, String start, String end) throws Exception {
        List<Delivery> list = new ArrayList<>();
        for (Delivery d : store.deliveries) {
            // Compares only the first ten characters of openDate, and both bounds are inclusive,
            // so a range from one day to the same day covers that whole day. A missing bound
            // leaves that side open.
            String day = d.openDate.length() >= 10 ? d.openDate.substring(0, 10) : d.openDate;
            if (d.lockerCode.equals(lockerCode) && (start == null || day.compareTo(start) >= 0) && (end == null || day.compareTo(end) <= 0)) {
                list.add(d);
            }
        }
        // Sorted by openDate as text.
        list.sort((x, y) -> x.openDate.compareTo(y.openDate));
        JSONArray a = new JSONArray();
        for (Delivery d : list) {
            User u = orBlank(store.userById(d.userID), User::new);
            a.put(new JSONObject().put("openID", d.deliveryID).put("lockerCode", d.lockerCode).put("boxID", d.boxID)
                    .put("openDate", d.openDate).put("transnumDelivery", d.transnumDelivery)
                    .put("telephone", u.telephone).put("firstName", u.firstName).put("lastName", u.lastName)
                    .put("userType", d.userType));
        }
        return new Reply(200, a);
    }

    private Reply logDelivery(JSONObject b) throws Exception {
        Delivery d = Store.fill(new Delivery(), b);
        // Read before the new record is added, so it is the box's content before this delivery.
        Delivery inBox = store.content(d.lockerCode, d.boxID);
        d.deliveryID = Store.nextId(store.deliveries, x -> x.deliveryID);
        // openDate defaults to createdDate, which itself defaults to now.
        if (d.createdDate.isEmpty()) {
            d.createdDate = now();
        }
        if (d.openDate.isEmpty()) {
            d.openDate = d.createdDate;
        }
        if (d.transnumDelivery.isEmpty()) {
            // A delivery with status Out from an occupied box inherits that content's transaction
            // number; any other delivery gets "TN" and its id padded to four digits, e.g. id 7
            // gives "TN0007".
            d.transnumDelivery = inBox != null && d.status.equals("Out") ? inBox.transnumDelivery : String.format("TN%04d", d.deliveryID);
        }
        if (d.sentby.isEmpty()) {
            // sentby is inherited the same way, and defaults to other.
            d.sentby = inBox != null && d.status.equals("Out") ? inBox.sentby : "other";
        }
        store.deliveries.add(d);
        return new Reply(200, new JSONObject().put("status", "Success").put("deliveryID", d.deliveryID));
    }

    // ---- condo registration

    private Condo adminCondo(String ownerTel) {
        // Returns the first condo whose admin phone matches, or null, which is also the result for
        // a null phone.
        return Store.first(store.condos, c -> c.adminTelephone.equals(ownerTel));
    }

    /** The nine keys of a condo answer about the phone tel. */
    private JSONObject condoJson(Condo c, String tel, String status) throws Exception {
        User u = orBlank(store.userByTel(tel), User::new);
        // 0 for an unknown phone, otherwise the user's id as a number.
        int id = u.id.isEmpty() ? 0 : Integer.parseInt(u.id);
        // A missing condo gives a blank one, so a public locker outside any condo still yields all
        // nine keys.
        c = orBlank(c, Condo::new);
        return new JSONObject().put("condoID", c.condoID).put("condoName", c.condoName)
                .put("address", c.address).put("telephone", tel).put("id", id).put("userid", id)
                .put("firstName", u.firstName).put("lastName", u.lastName).put("status", status);
    }

    private Reply condoByTelno(String ownerTel, String tel) throws Exception {
        Condo c = adminCondo(ownerTel);
        if (c == null) {
            return new Reply(200, "[]");
        }
        JSONArray lockers = new JSONArray();
        for (String id : c.lockerIDs) {
            Locker l = store.lockerById(id);
            // Each id in the condo's list is expected to name a stored locker and to be numeric.
            lockers.put(new JSONObject().put("id", Integer.parseInt(l.lockerID)).put("lockerCode", l.lockerCode)
                    .put("publicName", l.publicName).put("lockerActive", l.lockerActive));
        }
        // A phone counts as registered when it is among the condo's subscribers.
        String status = c.subscribers.contains(tel) ? "Registry" : "NotRegistry";
        return new Reply(200, new JSONArray().put(condoJson(c, tel, status).put("ListLockerCode", lockers)));
    }

    private Reply condoByLocker(String ownerTel, String tel, Locker l) throws Exception {
        Condo c = adminCondo(ownerTel);
        // The locker belongs to the admin's condo only if that condo lists its id. It counts as
        // public if it has any public box.
        boolean inCondo = c != null && l != null && c.lockerIDs.contains(l.lockerID);
        boolean isPublic = l != null && !l.publicBoxes.isEmpty();
        if (!inCondo && !isPublic) {
            return new Reply(200, "[]");
        }
        // An unknown phone gets TwisterNotRegister first. Otherwise a condo locker gives Registry
        // or NotRegister by subscription, and a public locker outside the condo gives
        // PublicLocker.
        String status = store.userByTel(tel) == null ? "TwisterNotRegister"
                : inCondo ? (c.subscribers.contains(tel) ? "Registry" : "NotRegister") : "PublicLocker";
        return new Reply(200, new JSONArray().put(condoJson(c, tel, status)));
    }
}
