/*
 * Part of the API server stand-in (see ApiServer): the calls of the client card and home units.
 * It keeps the users (client code, details, credits, photo), the credit QR codes each user has
 * cashed, and each user's vouchers: loyalty vouchers bought with credits from the client card
 * unit's deals, and home vouchers bought from the home unit's deals. Users, QR codes and first
 * vouchers are seeded from stubs/data/clientcard/users.json; the deals are the units' own
 * (stubs/data/units/clientcard.json and home.json).
 */
package nl.obbetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ClientcardApi {

    /** For tests: how long the vouchers call takes to answer, as on a slow network (0: at once). */
    public static volatile long vouchersDelayMillis;
    /** For tests: the migrate call answers {"success":false}, as for a code it does not accept. */
    public static volatile boolean migrateRefuses;

    static final String IMG = ApiServer.HOST + "/img/";
    static final String PHOTO = "/clientcard/photo/";

    /** Users by user uid; each holds the 15 fields of a user plus "device_uid". */
    static final Map<String, JSONObject> users = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    /** Vouchers by user uid: {"loyalty":[...],"home":[...]}. */
    static final Map<String, JSONObject> vouchers = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    /** The credit QR codes and their credits, and the codes each user has cashed. */
    static final Map<String, Integer> creditCodes = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
    static final Map<String, Set<String>> cashed = Collections.synchronizedMap(new LinkedHashMap<String, Set<String>>());
    /** Uploaded photos by user uid. */
    static final Map<String, byte[]> photos = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

    private static int next = 1;

    static void register(final ApiServer server) {
        try {
            JSONObject seed = server.readJson("clientcard/users.json");
            JSONArray list = seed.getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                JSONObject user = list.getJSONObject(i);
                completeUser(user);
                users.put(user.getString("user_uid"), user);
            }
            JSONObject codes = seed.getJSONObject("creditcodes");
            for (Iterator<String> it = codes.keys(); it.hasNext();) {
                String code = it.next();
                creditCodes.put(code, codes.getInt(code));
            }
            JSONObject seeded = seed.getJSONObject("vouchers");
            for (Iterator<String> it = seeded.keys(); it.hasNext();) {
                String uid = it.next();
                JSONObject v = seeded.getJSONObject(uid);
                for (int i = 0; i < v.getJSONArray("loyalty").length(); i++) {
                    JSONObject voucher = v.getJSONArray("loyalty").getJSONObject(i);
                    voucher.put("barcode", IMG + "barcode_" + voucher.getString("code") + ".png");
                }
                vouchers.put(uid, v);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        server.route("user/register", new ApiServer.Call() {
            public Object handle(ApiServer.Request r) throws Exception {
                JSONObject body = r.json();
                String first = body.optString("firstname").trim();
                String last = body.optString("lastname").trim();
                String email = body.optString("email").trim();
                if (first.isEmpty() || last.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new ApiServer.ApiException(400, "clientcard_error_input_missing", "firstname, lastname and a valid email are required");
                }
                synchronized (users) {
                    for (JSONObject user : users.values()) {
                        if (user.getString("email").equalsIgnoreCase(email)) {
                            throw new ApiServer.ApiException(409, "clientcard_error_email_registered", "email already registered");
                        }
                    }
                }
                String uid = "user-" + (next++);
                JSONObject user = new JSONObject().put("user_uid", uid).put("firstname", first).put("lastname", last)
                        .put("email", email).put("device_uid", body.optString("device_uid")).put("credits", 0);
                String image = body.optString("image");
                if (!image.isEmpty()) {
                    photos.put(uid, Base64.getMimeDecoder().decode(image));
                }
                completeUser(user);
                users.put(uid, user);
                return new JSONObject().put("success", true).put("user_uid", uid).put("clientcode", user.getString("clientcode"))
                        .put("barcode", user.getString("barcode")).put("image", user.getString("image")).put("thumb", user.getString("thumb"));
            }
        });
        server.route("user/migrate", new ApiServer.Call() {
            public Object handle(ApiServer.Request r) throws Exception {
                JSONObject body = r.json();
                String code = body.optString("clientcode").trim();
                if (migrateRefuses) {
                    return new JSONObject().put("success", false);
                }
                synchronized (users) {
                    for (JSONObject user : users.values()) {
                        if (user.getString("clientcode").equalsIgnoreCase(code)) {
                            user.put("device_uid", body.optString("device_uid"));
                            JSONObject answer = new JSONObject(user.toString());
                            answer.remove("device_uid");
                            return new JSONObject().put("success", true).put("user", answer);
                        }
                    }
                }
                throw new ApiServer.ApiException(404, "clientcard_error_unknown_code", "no user with client code " + code);
            }
        });
        server.route("user/validate", new ApiServer.Call() {
            public Object handle(ApiServer.Request r) throws Exception {
                user(r.json().optString("user_uid"));
                return new JSONObject().put("success", true);
            }
        });
        server.route("user/vouchers/", new ApiServer.Call() {
            public Object handle(ApiServer.Request r) throws Exception {
                Thread.sleep(vouchersDelayMillis);
                user(r.rest);
                return new JSONObject().put("success", true).put("vouchers", vouchersOf(r.rest));
            }
        });
        server.route("clientcard/deals/", new ApiServer.Call() {
            public Object handle(ApiServer.Request r) throws Exception {
                JSONObject unit = server.readJson("units/clientcard.json");
                if (!unit.getString("uid").equals(r.rest)) {
                    throw new ApiServer.ApiException(404, "clientcard_error_unknown_unit", "no client card unit " + r.rest);
                }
                return new JSONObject().put("success", true).put("deals", unit.getJSONObject("content").getJSONArray("deals"));
            }
        });
        server.route("clientcard/credits/add", new ApiServer.Call() {
            public Object handle(ApiServer.Request r) throws Exception {
                JSONObject body = r.json();
                JSONObject user = user(body.optString("user_uid"));
                String code = body.optString("creditcode_uid");
                Integer credits = creditCodes.get(code);
                if (credits == null) {
                    throw new ApiServer.ApiException(404, "clientcard_error_unknown_creditcode", "no credit code " + code);
                }
                synchronized (cashed) {
                    Set<String> done = cashed.get(user.getString("user_uid"));
                    if (done == null) {
                        cashed.put(user.getString("user_uid"), done = new HashSet<String>());
                    }
                    if (!done.add(code)) {
                        throw new ApiServer.ApiException(409, "clientcard_error_used_creditcode", "credit code " + code + " already cashed");
                    }
                }
                user.put("credits", user.getInt("credits") + credits);
                return new JSONObject().put("success", true).put("credits_added", credits).put("credits", user.getInt("credits"));
            }
        });
        server.route("clientcard/deal/buy", new ApiServer.Call() {
            public Object handle(ApiServer.Request r) throws Exception {
                JSONObject body = r.json();
                JSONObject user = user(body.optString("user_uid"));
                JSONObject deal = deal(server, "clientcard", body.optString("deal_uid"));
                int cost = deal.getInt("credits");
                synchronized (user) {
                    if (user.getInt("credits") < cost) {
                        throw new ApiServer.ApiException(402, "clientcard_error_not_enough_credits", "not enough credits");
                    }
                    user.put("credits", user.getInt("credits") - cost);
                }
                String code = "LV" + (1000 + next++);
                vouchersOf(user.getString("user_uid")).getJSONArray("loyalty").put(new JSONObject()
                        .put("uid", "lv-" + code).put("deal_uid", deal.getString("uid")).put("name", deal.getString("name"))
                        .put("description", deal.getString("description")).put("code", code)
                        .put("barcode", IMG + "barcode_" + code + ".png").put("credits", cost)
                        .put("expiration", deal.get("expiration")));
                return new JSONObject().put("success", true).put("credits", user.getInt("credits"));
            }
        });
        server.route("home/deal/buy", new ApiServer.Call() {
            public Object handle(ApiServer.Request r) throws Exception {
                JSONObject body = r.json();
                JSONObject user = user(body.optString("user_uid"));
                JSONObject deal = deal(server, "home", body.optString("deal_uid"));
                JSONArray home = vouchersOf(user.getString("user_uid")).getJSONArray("home");
                synchronized (home) {
                    for (int i = 0; i < home.length(); i++) {
                        if (home.getJSONObject(i).getString("deal_uid").equals(deal.getString("uid"))) {
                            throw new ApiServer.ApiException(409, "home_error_deal_bought", "deal already bought");
                        }
                    }
                    String code = "HV" + (1000 + next++);
                    home.put(new JSONObject().put("uid", "hv-" + code).put("code", code).put("deal_uid", deal.getString("uid"))
                            .put("home_uid", server.readJson("units/home.json").getString("uid")).put("name", deal.getString("name"))
                            .put("description", deal.getString("description")).put("price", deal.get("price"))
                            .put("barcode", IMG + "barcode_" + code + ".png")
                            .put("image", new JSONObject().put("source", deal.getJSONObject("image").getString("portrait"))
                                    .put("thumb", deal.getJSONObject("image").getString("portrait"))));
                }
                return new JSONObject().put("success", true);
            }
        });
        route(server, "clientcard/voucher/use/", "loyalty");
        route(server, "clientcard/voucher/delete/", "loyalty");
        route(server, "home/voucher/use/", "home");
        route(server, "home/voucher/delete/", "home");
        server.raw(PHOTO, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String uid = exchange.getRequestURI().getPath().substring(PHOTO.length()).replace(".png", "");
                byte[] photo = photos.get(uid);
                ApiServer.send(exchange, photo == null ? 404 : 200, "image/png", photo == null ? new byte[0] : photo);
            }
        });
    }

    /** Use and delete both take the voucher off its owner's list (a used voucher is spent). */
    private static void route(ApiServer server, String path, final String kind) {
        server.route(path, new ApiServer.Call() {
            public Object handle(ApiServer.Request r) throws Exception {
                synchronized (vouchers) {
                    for (JSONObject owned : vouchers.values()) {
                        JSONArray list = owned.getJSONArray(kind);
                        for (int i = 0; i < list.length(); i++) {
                            if (list.getJSONObject(i).getString("uid").equals(r.rest)) {
                                list.remove(i);
                                return new JSONObject().put("success", true);
                            }
                        }
                    }
                }
                throw new ApiServer.ApiException(404, "clientcard_error_unknown_voucher", "no voucher " + r.rest);
            }
        });
    }

    /**
     * Client code, barcode and photo URLs of a user that has none yet (a seeded "image" of "" stays:
     * a user with only a thumbnail). A user without a preposition is answered without one.
     */
    private static void completeUser(JSONObject user) throws JSONException {
        String uid = user.getString("user_uid");
        if (!user.has("clientcode")) {
            user.put("clientcode", "CC" + (2000 + next++));
        }
        String[] empty = {"phone", "street", "postalcode", "city", "country"};
        for (String key : empty) {
            if (!user.has(key)) {
                user.put(key, "-");
            }
        }
        String photo = photos.containsKey(uid) ? ApiServer.HOST + PHOTO + uid + ".png" : IMG + "user_" + uid + ".png";
        user.put("barcode", IMG + "barcode_" + user.getString("clientcode") + ".png");
        if (!user.has("image")) {
            user.put("image", photo);
        }
        user.put("thumb", photo);
    }

    private static JSONObject user(String uid) throws ApiServer.ApiException {
        JSONObject user = users.get(uid);
        if (user == null) {
            throw new ApiServer.ApiException(404, "clientcard_error_unknown_user", "no user " + uid);
        }
        return user;
    }

    private static JSONObject vouchersOf(String uid) throws JSONException {
        synchronized (vouchers) {
            JSONObject v = vouchers.get(uid);
            if (v == null) {
                vouchers.put(uid, v = new JSONObject().put("loyalty", new JSONArray()).put("home", new JSONArray()));
            }
            return v;
        }
    }

    /** A deal of the client card or home unit, by uid. */
    private static JSONObject deal(ApiServer server, String unit, String uid) throws Exception {
        JSONArray deals = server.readJson("units/" + unit + ".json").getJSONObject("content").getJSONArray("deals");
        for (int i = 0; i < deals.length(); i++) {
            if (deals.getJSONObject(i).getString("uid").equals(uid)) {
                return deals.getJSONObject(i);
            }
        }
        throw new ApiServer.ApiException(404, "clientcard_error_unknown_deal", "no deal " + uid);
    }
}
