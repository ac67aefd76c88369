/* Part of the API server stand-in (see ApiServer): the calls of this area of the app. The capture
 * unit's photo upload (capture/image/<unit uid>, body {"image": "<Base64 JPEG>"}) stores the photo
 * and answers its hosted URL ({"url": ...}), which serves the stored JPEG under /capture/photos/. */
package nl.obbetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CaptureApi {

    static final String PHOTOS = "/capture/photos/";

    /** The uploaded photos, by file name ("<n>.jpg"), oldest first; each with its unit uid. */
    public static final Map<String, byte[]> photos = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    public static final Map<String, String> photoUnits = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    static void register(final ApiServer server) {
        server.route("capture/image/", new ApiServer.Call() {
            public Object handle(ApiServer.Request request) throws Exception {
                String unitUid = request.rest;
                if (!server.hasData("units/capture.json")
                        || !server.readJson("units/capture.json").getString("uid").equals(unitUid)) {
                    throw new ApiServer.ApiException(404, "capture_unknown_unit", "no capture unit " + unitUid);
                }
                byte[] jpeg;
                try {
                    jpeg = Base64.getMimeDecoder().decode(request.json().optString("image"));
                } catch (IllegalArgumentException e) {
                    throw new ApiServer.ApiException(400, "capture_bad_image", "the image is not Base64");
                }
                if (jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8 || (jpeg[2] & 0xff) != 0xff) {
                    throw new ApiServer.ApiException(400, "capture_bad_image", "the image is not a JPEG");
                }
                String name;
                synchronized (photos) {
                    name = (photos.size() + 1) + ".jpg";
                    photos.put(name, jpeg);
                    photoUnits.put(name, unitUid);
                }
                return new JSONObject().put("success", true).put("url", ApiServer.HOST + PHOTOS + name);
            }
        });
        server.raw(PHOTOS, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] jpeg = photos.get(exchange.getRequestURI().getPath().substring(PHOTOS.length()));
                if (jpeg == null) {
                    ApiServer.send(exchange, 404, "text/plain", "no such photo".getBytes("UTF-8"));
                } else {
                    ApiServer.send(exchange, 200, "image/jpeg", jpeg);
                }
            }
        });
    }
}
