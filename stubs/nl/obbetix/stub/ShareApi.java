/*
 * Part of the API server stand-in (see ApiServer): the calls of the share and demo area, and the stand-ins of the
 * outside services that the app shares to, all on this one server:
 * - create_demo/<facebookId>: a demo app made from a Facebook page (a copy of demo1 named after the page, with a new
 *   uid and demo code, registered in CoreApi.createdApps/createdCodes so that get_demo, app and dictionary serve it);
 * - register_demo/<uid>: saves a demo app under an account (email, password of 6 or more; "email is taken");
 * - /graph/search?type=page&q=<name>: Facebook's page search (pages in stubs/data/share/facebook_pages.json);
 * - /twitter/...: Twitter's OAuth 1.0a (request token, authorize page that redirects to the callback with a verifier,
 *   access token) and status update (with media, multipart), for the consumer key in stubs/data/share/consumers.json.
 *   The signature is not checked, but the consumer key and the tokens must be the ones issued here.
 */
package nl.obbetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareApi {

    /** Saved demo accounts, email to {uid, password}; seeded from share/accounts.json. */
    public static final Map<String, JSONObject> accounts = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    /** Tweets posted, oldest first: {id, text, user, media (bytes of the image, 0 without)}. */
    public static final List<JSONObject> tweets = Collections.synchronizedList(new ArrayList<JSONObject>());

    /** Request tokens issued: token to {secret, callback, verifier}. */
    private static final Map<String, JSONObject> requestTokens = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    /** Access tokens issued: token to secret. */
    private static final Map<String, String> accessTokens = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    static void register(final ApiServer server) {
        try {
            JSONObject seed = server.readJson("share/accounts.json");
            for (java.util.Iterator<String> it = seed.keys(); it.hasNext();) {
                String email = it.next();
                accounts.put(email, seed.getJSONObject(email));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        server.route("create_demo/", new ApiServer.Call() {
            public Object handle(ApiServer.Request request) throws Exception {
                JSONObject page = page(server, request.rest);
                if (page == null) {
                    return new JSONObject().put("success", false).put("key", "demo_error_unknown_page");
                }
                // demo1 as the template, its name (also in the share texts) replaced by the page's
                JSONObject template = CoreApi.app(server, "demo1");
                JSONObject app = new JSONObject(template.toString().replace(template.getString("name"), page.getString("name")));
                String uid = "fb" + page.getString("id") + "-" + (CoreApi.createdApps.size() + 1);
                app.put("uid", uid).put("slug", uid);
                app.getJSONObject("resources").put("icon", page.getString("picture")).put("logo", page.getString("picture"));
                String code;
                do {
                    code = "FB" + UUID.randomUUID().toString().substring(0, 6).toUpperCase(Locale.US);
                } while (CoreApi.demoUid(server, code) != null);
                CoreApi.createdApps.put(uid, app);
                CoreApi.createdCodes.put(code, uid);
                return new JSONObject().put("success", true)
                        .put("instance", new JSONObject().put("uid", uid).put("name", page.getString("name")).put("demo_code", code));
            }
        });

        server.route("register_demo", new ApiServer.Call() {
            public Object handle(ApiServer.Request request) throws Exception {
                String uid = request.rest.startsWith("/") ? request.rest.substring(1) : request.rest;
                JSONObject body = request.json();
                String email = body.optString("email").trim().toLowerCase(Locale.US);
                String password = body.optString("password");
                if (uid.isEmpty() || CoreApi.app(server, uid) == null) {
                    throw new ApiServer.ApiException(404, "app_not_found", "no demo app " + uid);
                }
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new ApiServer.ApiException(400, "email_invalid", "email is invalid");
                }
                if (password.length() < 6) {
                    throw new ApiServer.ApiException(400, "password_short", "password is too short");
                }
                synchronized (accounts) {
                    if (accounts.containsKey(email)) {
                        throw new ApiServer.ApiException(409, "email_taken", "email is taken");
                    }
                    accounts.put(email, new JSONObject().put("uid", uid).put("password", password));
                }
                return new JSONObject().put("success", true).put("uid", uid).put("email", email);
            }
        });

        server.raw("/graph/search", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    Map<String, String> query = ApiServer.parseQuery(exchange.getRequestURI().getRawQuery());
                    String q = query.containsKey("q") ? query.get("q").trim().toLowerCase(Locale.US) : "";
                    JSONArray found = new JSONArray();
                    // Facebook's Graph API answers an OAuth error when a search has no access
                    // token; this stub reads no token at all. It gives results only for type=page,
                    // and any other type gives an empty "data" list.
                    if (!q.isEmpty() && "page".equals(query.get("type"))) {
                        JSONArray pages = server.readJson("share/facebook_pages.json").getJSONArray("data");
                        for (int i = 0; i < pages.length(); i++) {
                            JSONObject page = pages.getJSONObject(i);
                            if (page.getString("name").toLowerCase(Locale.US).contains(q)) {
                                found.put(new JSONObject().put("id", page.getString("id"))
                                        .put("name", page.getString("name")).put("category", page.getString("category")));
                            }
                        }
                    }
                    json(exchange, 200, new JSONObject().put("data", found));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });

        server.raw("/twitter/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    twitter(server, exchange);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
    }

    /** The page of a Facebook id, or null. */
    private static JSONObject page(ApiServer server, String id) throws IOException, JSONException {
        JSONArray pages = server.readJson("share/facebook_pages.json").getJSONArray("data");
        for (int i = 0; i < pages.length(); i++) {
            if (pages.getJSONObject(i).getString("id").equals(id)) {
                return pages.getJSONObject(i);
            }
        }
        return null;
    }

    private static void twitter(ApiServer server, HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath().substring("/twitter/".length());
        byte[] body = ApiServer.readAll(exchange.getRequestBody());
        JSONObject twitter = server.readJson("share/consumers.json").getJSONObject("twitter");
        Map<String, String> query = ApiServer.parseQuery(exchange.getRequestURI().getRawQuery());

        if (path.equals("oauth/authorize") || path.equals("oauth/authenticate")) {
            // The user is signed in and allows the app: back to the app's callback with a verifier.
            JSONObject token = requestTokens.get(query.get("oauth_token"));
            if (token == null) {
                ApiServer.send(exchange, 404, "text/html", "<html><body>This page is no longer valid.</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String verifier = UUID.randomUUID().toString().substring(0, 8);
            token.put("verifier", verifier);
            String callback = token.getString("callback");
            exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                    + "oauth_token=" + query.get("oauth_token") + "&oauth_verifier=" + verifier);
            ApiServer.send(exchange, 302, "text/html", new byte[0]);
            return;
        }

        // OAuth parameters may come in the Authorization header, the form body or the query.
        Map<String, String> oauth = oauthParams(exchange.getRequestHeaders().getFirst("Authorization"));
        Map<String, byte[]> parts = parts(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            if (part.getKey().startsWith("oauth_") && !oauth.containsKey(part.getKey())) {
                oauth.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
            }
        }
        for (Map.Entry<String, String> param : query.entrySet()) {
            if (param.getKey().startsWith("oauth_") && !oauth.containsKey(param.getKey())) {
                oauth.put(param.getKey(), param.getValue());
            }
        }
        if (!twitter.getString("consumer_key").equals(oauth.get("oauth_consumer_key"))) {
            twitterError(exchange, 401, 32, "Could not authenticate you");
            return;
        }
        if (path.equals("oauth/request_token")) {
            String token = "rt-" + UUID.randomUUID().toString().substring(0, 12);
            String secret = UUID.randomUUID().toString();
            String callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : "oob";
            requestTokens.put(token, new JSONObject().put("secret", secret).put("callback", callback));
            form(exchange, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        } else if (path.equals("oauth/access_token")) {
            JSONObject token = requestTokens.get(oauth.get("oauth_token"));
            if (token == null || !token.has("verifier") || !token.getString("verifier").equals(oauth.get("oauth_verifier"))) {
                twitterError(exchange, 401, 89, "Invalid or expired token");
                return;
            }
            requestTokens.remove(oauth.get("oauth_token"));
            String access = twitter.getJSONObject("user").getLong("id") + "-" + UUID.randomUUID().toString().substring(0, 12);
            String secret = UUID.randomUUID().toString();
            accessTokens.put(access, secret);
            form(exchange, "oauth_token=" + access + "&oauth_token_secret=" + secret + "&user_id="
                    + twitter.getJSONObject("user").getLong("id") + "&screen_name=" + twitter.getJSONObject("user").getString("screen_name"));
        } else if (path.equals("1.1/statuses/update.json") || path.equals("1.1/statuses/update_with_media.json")) {
            if (!accessTokens.containsKey(oauth.get("oauth_token"))) {
                twitterError(exchange, 401, 89, "Invalid or expired token");
                return;
            }
            String status = parts.containsKey("status") ? new String(parts.get("status"), StandardCharsets.UTF_8) : null;
            byte[] media = parts.containsKey("media[]") ? parts.get("media[]") : parts.get("media");
            // The only check on the status is that it is not blank. Twitter also rejects a status
            // over its length limit (error 186), but this stub takes a text of any length.
            if (status == null || status.trim().isEmpty()) {
                twitterError(exchange, 400, 170, "Missing required parameter: status");
                return;
            }
            JSONObject user = twitter.getJSONObject("user");
            synchronized (tweets) {
                for (JSONObject tweet : tweets) {
                    if (tweet.getString("text").equals(status) && tweet.getLong("user") == user.getLong("id")) {
                        twitterError(exchange, 403, 187, "Status is a duplicate.");
                        return;
                    }
                }
                // Ids here are a running count from 5000001 in posting order. Twitter's ids are
                // large time-based 64-bit numbers, so a client that works with these small ids may
                // still fail on real ones, for example if it reads "id" rather than "id_str".
                JSONObject tweet = new JSONObject().put("id", 5000000L + tweets.size() + 1).put("text", status)
                        .put("user", user.getLong("id")).put("media", media == null ? 0 : media.length);
                tweets.add(tweet);
                SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
                json(exchange, 200, new JSONObject().put("id", tweet.getLong("id")).put("id_str", String.valueOf(tweet.getLong("id")))
                        .put("text", status).put("created_at", twitterDate.format(new Date())).put("user", user));
            }
        } else {
            twitterError(exchange, 404, 34, "Sorry, that page does not exist");
        }
    }

    /** The oauth_* parameters of an "Authorization: OAuth k="v", ..." header. */
    private static Map<String, String> oauthParams(String header) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find()) {
                params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        }
        return params;
    }

    /** The fields of a form or multipart/form-data body, by name. */
    private static Map<String, byte[]> parts(String contentType, byte[] body) throws IOException {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        if (contentType == null || !contentType.startsWith("multipart/form-data")) {
            for (Map.Entry<String, String> e : ApiServer.parseQuery(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                parts.put(e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8));
            }
            return parts;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so the binary parts survive the split.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            parts.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static void twitterError(HttpExchange exchange, int status, int code, String message) throws IOException, JSONException {
        json(exchange, status, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message))));
    }

    private static void json(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        ApiServer.send(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void form(HttpExchange exchange, String answer) throws IOException {
        ApiServer.send(exchange, 200, "application/x-www-form-urlencoded", answer.getBytes(StandardCharsets.UTF_8));
    }
}
