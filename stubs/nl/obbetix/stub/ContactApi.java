/*
 * Part of the API server stand-in (see ApiServer): the calls of the contact unit (newsletter
 * sign-up, the notifications switch), and a stand-in for the Google Geocoding API
 * (/geocode/json?latlng=... or ?address=..., answered in its JSON form) over the small table of
 * addresses in stubs/data/geocoder/addresses.json: by coordinates the nearest address within 100 km
 * (none further away, as at sea), by text the addresses that hold every word of it.
 */
package nl.obbetix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactApi {

    /** The newsletter sign-ups, oldest first: {unit_uid, email, comment}. */
    public static final List<JSONObject> newsletters = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** The notification choice of each device uid. */
    public static final Map<String, Boolean> notifications = Collections.synchronizedMap(new LinkedHashMap<String, Boolean>());
    /** How many of the next newsletter and notification calls answer a server error (only a test sets it). */
    public static volatile int failing = 0;
    /** The geocoder's requests, oldest first (their query parameters). */
    public static final List<Map<String, String>> geocodes = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    static void register(final ApiServer server) {
        server.route("contact/newsletter", new ApiServer.Call() {
            public Object handle(ApiServer.Request request) throws Exception {
                unavailable();
                JSONObject body = request.json();
                String unitUid = body.optString("unit_uid");
                if (!isUnit(server, unitUid, "contact")) {
                    throw new ApiServer.ApiException(404, "unit_not_found", "no contact unit " + unitUid);
                }
                String email = body.optString("email").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return new JSONObject().put("success", false);
                }
                newsletters.add(new JSONObject().put("unit_uid", unitUid).put("email", email)
                        .put("comment", body.optString("comment")));
                return new JSONObject().put("success", true);
            }
        });
        server.route("contact/notifications", new ApiServer.Call() {
            public Object handle(ApiServer.Request request) throws Exception {
                unavailable();
                JSONObject body = request.json();
                String device = body.optString("device_uid");
                if (!CoreApi.devices.containsKey(device) || !(body.opt("state") instanceof Boolean)) {
                    return new JSONObject().put("success", false);
                }
                notifications.put(device, body.getBoolean("state"));
                return new JSONObject().put("success", true);
            }
        });
        server.route("/geocode/json", new ApiServer.Call() {
            public Object handle(ApiServer.Request request) throws Exception {
                return geocode(server, request.query);
            }
        });
    }

    /** The error answer of a call while {@link #failing} counts down. */
    static void unavailable() throws ApiServer.ApiException {
        if (failing > 0) {
            failing--;
            throw new ApiServer.ApiException(503, "unavailable", "the server is busy");
        }
    }

    /** A unit file of that type with that uid in stubs/data/units. */
    static boolean isUnit(ApiServer server, String uid, String type) throws Exception {
        File[] files = new File(server.dataDir, "units").listFiles();
        if (files == null || uid.isEmpty()) {
            return false;
        }
        for (File file : files) {
            JSONObject unit = server.readJson("units/" + file.getName());
            if (uid.equals(unit.optString("uid")) && type.equals(unit.optString("type"))) {
                return true;
            }
        }
        return false;
    }

    /** The Google Geocoding answer: {"results":[...],"status":"OK"|"ZERO_RESULTS"|"INVALID_REQUEST"|"REQUEST_DENIED"}. */
    static JSONObject geocode(ApiServer server, Map<String, String> query) throws Exception {
        geocodes.add(query);
        JSONArray results = new JSONArray();
        JSONObject answer = new JSONObject().put("results", results);
        // Google's Geocoding API answers REQUEST_DENIED for a key it does not know as well; this
        // accepts any non-empty key.
        if (query.get("key") == null || query.get("key").isEmpty()) {
            return answer.put("status", "REQUEST_DENIED").put("error_message", "You must use an API key.");
        }
        JSONArray table = server.readJson("geocoder/addresses.json").getJSONArray("addresses");
        if (query.containsKey("latlng")) {
            String[] ll = query.get("latlng").split(",");
            double lat, lng;
            try {
                lat = Double.parseDouble(ll[0].trim());
                lng = Double.parseDouble(ll[1].trim());
            } catch (RuntimeException e) {
                return answer.put("status", "INVALID_REQUEST");
            }
            // Google's reverse geocoding usually answers several results for one point, from
            // street address up to country; this gives at most the nearest table entry.
            JSONObject nearest = null;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < table.length(); i++) {
                JSONObject location = table.getJSONObject(i).getJSONObject("geometry").getJSONObject("location");
                double d = distance(lat, lng, location.getDouble("lat"), location.getDouble("lng"));
                if (d < best) {
                    best = d;
                    nearest = table.getJSONObject(i);
                }
            }
            if (nearest != null && best < 100) {
                results.put(nearest);
            }
        } else if (query.containsKey("address")) {
            // Google matches an address by its own parsing and ranking; this only keeps entries
            // whose formatted_address holds every word.
            String[] words = query.get("address").toLowerCase(Locale.ROOT).trim().split("\\s+");
            for (int i = 0; i < table.length(); i++) {
                String text = table.getJSONObject(i).getString("formatted_address").toLowerCase(Locale.ROOT);
                String joined = text.replace(" ", "");
                boolean all = true;
                for (String word : words) {
                    all &= !word.isEmpty() && (text.contains(word) || joined.contains(word));
                }
                if (all) {
                    results.put(table.getJSONObject(i));
                }
            }
        } else {
            return answer.put("status", "INVALID_REQUEST");
        }
        return answer.put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
    }

    /** Great-circle distance in km. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
