/*
 * Part of the API server stand-in (see ApiServer): the calls of the start path. The demo code
 * check, the device registration, the core data of an app (its file in stubs/data/apps with the
 * units of stubs/data/units that it lists), the dictionary (all files of stubs/data/dictionary),
 * the enterprise's app instances, the error log, and placeholder images: /img/<name>.png is a
 * small solid PNG in a colour made from the name.
 */
package nl.obbetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class CoreApi {

    /** Apps made at run time (e.g. a demo made from a Facebook page), by uid. */
    public static final Map<String, JSONObject> createdApps = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    /** Demo codes made at run time, code to app uid. */
    public static final Map<String, String> createdCodes = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Registered devices, device uid to the registration. */
    public static final Map<String, JSONObject> devices = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    /** The app uids whose dictionary was asked for, oldest first. */
    public static final List<String> dictionaries = Collections.synchronizedList(new ArrayList<String>());
    /** The logs sent to the log call, oldest first. */
    public static final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());

    static void register(final ApiServer server) {
        server.route("get_demo", new ApiServer.Call() {
            public Object handle(ApiServer.Request request) throws Exception {
                String code = request.json().optString("code").trim();
                if (code.isEmpty()) {
                    throw new ApiServer.ApiException(400, "demo_missing_code", "a code is required");
                }
                String uid = demoUid(server, code);
                if (uid == null) {
                    return new JSONObject().put("success", false).put("key", "demo_error_unknown_code");
                }
                return new JSONObject().put("success", true).put("uid", uid);
            }
        });
        server.route("device", new ApiServer.Call() {
            public Object handle(ApiServer.Request request) throws Exception {
                JSONObject device = request.json();
                if (device.optString("token").isEmpty() || device.optString("app_uid").isEmpty()) {
                    throw new ApiServer.ApiException(400, "device_missing_token", "token and app_uid are required");
                }
                String deviceUid = "device-" + (devices.size() + 1);
                devices.put(deviceUid, device);
                return new JSONObject().put("success", true).put("device_uid", deviceUid);
            }
        });
        server.route("app/", new ApiServer.Call() {
            public Object handle(ApiServer.Request request) throws Exception {
                JSONObject app = app(server, request.rest);
                if (app == null) {
                    throw new ApiServer.ApiException(404, "app_not_found", "no app " + request.rest);
                }
                return app;
            }
        });
        server.route("dictionary/", new ApiServer.Call() {
            public Object handle(ApiServer.Request request) throws Exception {
                dictionaries.add(request.rest);
                JSONObject dictionary = new JSONObject();
                File[] files = new File(server.dataDir, "dictionary").listFiles();
                if (files != null) {
                    java.util.Arrays.sort(files);
                    for (File file : files) {
                        JSONObject part = server.readJson("dictionary/" + file.getName());
                        for (Iterator<String> it = part.keys(); it.hasNext();) {
                            String key = it.next();
                            dictionary.put(key, part.get(key));
                        }
                    }
                }
                return new JSONObject().put("dictionary", dictionary);
            }
        });
        server.route("instances/", new ApiServer.Call() {
            public Object handle(ApiServer.Request request) throws Exception {
                JSONObject enterprises = server.readJson("enterprises.json");
                JSONObject enterprise = enterprises.optJSONObject(request.rest);
                if (enterprise == null) {
                    throw new ApiServer.ApiException(404, "enterprise_not_found", "no enterprise " + request.rest);
                }
                return new JSONObject().put("instances", enterprise.getJSONArray("instances"));
            }
        });
        server.route("log", new ApiServer.Call() {
            public Object handle(ApiServer.Request request) throws Exception {
                logs.add(request.json());
                return new JSONObject().put("success", true);
            }
        });
        server.raw("/img/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(5);
                ApiServer.send(exchange, 200, "image/png", png(64, 64, name.hashCode()));
            }
        });
    }

    /** The app uid of a demo code, from stubs/data/demos.json or made at run time; null if unknown. */
    public static String demoUid(ApiServer server, String code) throws IOException, JSONException {
        if (createdCodes.containsKey(code)) {
            return createdCodes.get(code);
        }
        JSONObject codes = server.readJson("demos.json");
        return codes.has(code) ? codes.getString(code) : null;
    }

    /**
     * The core data of an app: its file with "units" built from the unit files it lists under
     * "unit_files" (name to position); a listed file that is not there is left out.
     */
    public static JSONObject app(ApiServer server, String uid) throws IOException, JSONException {
        if (createdApps.containsKey(uid)) {
            return createdApps.get(uid);
        }
        if (uid.isEmpty() || uid.contains("/") || uid.contains("..") || !server.hasData("apps/" + uid + ".json")) {
            return null;
        }
        JSONObject app = server.readJson("apps/" + uid + ".json");
        JSONObject unitFiles = (JSONObject) app.remove("unit_files");
        JSONObject units = new JSONObject();
        if (unitFiles != null) {
            for (Iterator<String> it = unitFiles.keys(); it.hasNext();) {
                String file = it.next();
                if (server.hasData("units/" + file + ".json")) {
                    JSONObject unit = server.readJson("units/" + file + ".json");
                    JSONObject ordered = new JSONObject();
                    ordered.put("position", unitFiles.getInt(file));
                    for (Iterator<String> keys = unit.keys(); keys.hasNext();) {
                        String key = keys.next();
                        ordered.put(key, unit.get(key));
                    }
                    units.put(file, ordered);
                }
            }
        }
        app.put("units", units);
        return app;
    }

    /** A PNG of one solid colour. */
    public static byte[] png(int width, int height, int seed) throws IOException {
        int r = 60 + (seed & 0x7f), g = 60 + ((seed >> 8) & 0x7f), b = 60 + ((seed >> 16) & 0x7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(r);
                raw.write(g);
                raw.write(b);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater());
        z.write(raw.toByteArray());
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, width);
        writeInt(ihdr, height);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
