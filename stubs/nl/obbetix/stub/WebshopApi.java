/*
 * Part of the API server stand-in (see ApiServer): the calls of the webshop unit, and a stand-in
 * for the payment provider (a billing service) that the order's payment page belongs to.
 * - webshop/products/<unit uid>: the shop that delivers to the posted postcode (stubs/data/webshop/
 *   shops.json) with its delivery times from now on, its fees and payment methods, and its
 *   catalogue (categories, items, variations, options) with the stock that is left.
 * - webshop/order/<shop uid>: checks the items against the catalogue and the stock, the amount
 *   and the fees, takes the stock and stores the order; an online payment method gets a payment
 *   page of the billing stand-in.
 * - webshop/status/<order uid>: the payment status of the order.
 * - /webshop-pay/<order uid> (raw): the billing stand-in's payment page. It answers unpaid: it
 *   marks the payment cancelled (the order's stock goes back) and redirects to the order's
 *   return URL. Only a test's own call (billingAnswersPaid = true) makes it answer paid.
 */
package nl.obbetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebshopApi {

    /** What the billing stand-in answers for a payment; only tests set it. */
    public static volatile boolean billingAnswersPaid = false;

    /** For tests: a change to the shop and catalogue that webshop/products answers (null: none). */
    public static volatile ProductsEdit productsEdit;
    /** For tests: the next order call fails as a server that is down does (a 500 without JSON). */
    public static volatile boolean orderCallFailsOnce;

    public interface ProductsEdit {
        void edit(JSONObject shop, JSONArray catalog) throws JSONException;
    }

    /** Stock left per variation or option uid (null = unlimited), seeded from the catalogues. */
    static final Map<String, Integer> stock = Collections.synchronizedMap(new HashMap<String, Integer>());
    /** Placed orders by uid. */
    public static final Map<String, JSONObject> orders = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());

    static void register(final ApiServer server) {
        server.route("webshop/products/", new ApiServer.Call() {
            public Object handle(ApiServer.Request request) throws Exception {
                JSONObject shopData = server.readJson("webshop/shops.json").optJSONObject(request.rest);
                if (shopData == null) {
                    throw new ApiServer.ApiException(404, "general_alert_text", "no shop for unit " + request.rest);
                }
                String postcode = request.json().optString("postcode").replace(" ", "");
                if (!delivers(shopData, postcode)) {
                    throw new ApiServer.ApiException(404, "catalog_order_location_shop_unavailable",
                            "the shop does not deliver to " + postcode);
                }
                JSONObject delivery = shopData.getJSONObject("delivery");
                JSONObject shop = new JSONObject()
                        .put("uid", shopData.getString("uid"))
                        .put("name", shopData.getString("name"))
                        .put("delivery", new JSONObject()
                                .put("times", deliveryTimes(delivery, System.currentTimeMillis()))
                                .put("fees", delivery.getJSONArray("fees")))
                        .put("payment", new JSONObject()
                                .put("methods", shopData.getJSONObject("payment").getJSONArray("methods"))
                                .put("method_fees", shopData.getJSONObject("payment").getJSONObject("method_fees")));
                JSONArray catalog = catalog(server, shopData);
                if (productsEdit != null) {
                    productsEdit.edit(shop, catalog);
                }
                return new JSONObject().put("data", new JSONObject().put("shop", shop).put("elements", catalog));
            }
        });
        server.route("webshop/order/", new ApiServer.Call() {
            public Object handle(ApiServer.Request request) throws Exception {
                if (orderCallFailsOnce) {
                    orderCallFailsOnce = false;
                    throw new IllegalStateException("the order service is down");
                }
                return placeOrder(server, request.rest, request.json());
            }
        });
        server.route("webshop/status/", new ApiServer.Call() {
            public Object handle(ApiServer.Request request) throws Exception {
                JSONObject order = orders.get(request.rest);
                if (order == null) {
                    throw new ApiServer.ApiException(404, "general_alert_text", "no order " + request.rest);
                }
                return new JSONObject().put("status", new JSONObject().put("transaction", order.getString("status")));
            }
        });
        server.raw("/webshop-pay/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String uid = exchange.getRequestURI().getPath().substring("/webshop-pay/".length());
                if (uid.startsWith("return/")) {
                    ApiServer.send(exchange, 200, "text/html",
                            "<html><body>Back to the shop</body></html>".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                JSONObject order = orders.get(uid);
                if (order == null) {
                    ApiServer.send(exchange, 404, "text/html", "<html><body>No such payment</body></html>".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                try {
                    synchronized (order) {
                        if (order.getString("status").equals("open")) {
                            order.put("status", billingAnswersPaid ? "paid" : "cancelled");
                            if (!billingAnswersPaid) {
                                putBack(order.getJSONObject("taken"));
                            }
                        }
                    }
                    exchange.getResponseHeaders().set("Location", order.getString("redirect_url"));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                ApiServer.send(exchange, 302, "text/html", new byte[0]);
            }
        });
    }

    /** Whether the shop delivers to the postcode (its digits start with one of the shop's areas). */
    static boolean delivers(JSONObject shop, String postcode) throws JSONException {
        JSONArray areas = shop.getJSONArray("postcodes");
        for (int i = 0; i < areas.length(); i++) {
            if (!postcode.isEmpty() && postcode.startsWith(areas.getString(i))) {
                return true;
            }
        }
        return false;
    }

    /** The delivery slots of today (from an hour from now) and tomorrow, in unix seconds. */
    static JSONArray deliveryTimes(JSONObject delivery, long now) throws JSONException {
        JSONArray days = new JSONArray();
        for (int day = 0; day < 2; day++) {
            JSONArray slots = new JSONArray();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            c.add(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.HOUR_OF_DAY, delivery.getInt("opening_hour"));
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            int closing = delivery.getInt("closing_hour");
            while (c.get(Calendar.HOUR_OF_DAY) < closing && c.get(Calendar.DAY_OF_MONTH) == dayOf(now, day)) {
                if (c.getTimeInMillis() >= now + 3600000L) {
                    slots.put(c.getTimeInMillis() / 1000);
                }
                c.add(Calendar.MINUTE, delivery.getInt("slot_minutes"));
            }
            days.put(slots);
        }
        return days;
    }

    private static int dayOf(long now, int plusDays) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.add(Calendar.DAY_OF_MONTH, plusDays);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /** The shop's catalogue with the stock left; options out of stock keep stock 0. */
    static JSONArray catalog(ApiServer server, JSONObject shop) throws IOException, JSONException {
        JSONArray catalog = server.readJsonArray(shop.getString("catalog"));
        Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
        collectItems(catalog, items);
        for (JSONObject item : items.values()) {
            for (JSONObject stocked : stocked(item)) {
                String uid = stocked.getString("uid");
                synchronized (stock) {
                    if (!stock.containsKey(uid)) {
                        stock.put(uid, stocked.isNull("stock") ? null : stocked.getInt("stock"));
                    }
                    Integer left = stock.get(uid);
                    stocked.put("stock", left == null ? JSONObject.NULL : left);
                }
            }
        }
        return catalog;
    }

    private static void collectItems(JSONArray elements, Map<String, JSONObject> items) throws JSONException {
        for (int i = 0; i < elements.length(); i++) {
            JSONObject e = elements.getJSONObject(i);
            if (e.getString("type").equals("item")) {
                items.put(e.getString("uid"), e);
            } else if (e.has("elements")) {
                collectItems(e.getJSONArray("elements"), items);
            }
        }
    }

    private static List<JSONObject> stocked(JSONObject item) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (String key : new String[] {"variations", "options"}) {
            JSONArray a = item.getJSONArray(key);
            for (int i = 0; i < a.length(); i++) {
                list.add(a.getJSONObject(i));
            }
        }
        return list;
    }

    /** Checks and stores an order; see the head of this file. */
    static JSONObject placeOrder(ApiServer server, String shopUid, JSONObject order) throws Exception {
        JSONObject shops = server.readJson("webshop/shops.json");
        JSONObject shop = null;
        for (Iterator<String> it = shops.keys(); it.hasNext();) {
            JSONObject s = shops.getJSONObject(it.next());
            if (s.getString("uid").equals(shopUid)) {
                shop = s;
            }
        }
        if (shop == null) {
            throw new ApiServer.ApiException(404, "general_alert_text", "no shop " + shopUid, new JSONArray());
        }
        Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
        collectItems(catalog(server, shop), items);
        JSONArray ordered = order.getJSONArray("items");
        if (ordered.length() == 0) {
            throw new ApiServer.ApiException(400, "catalog_order_empty_basket_alert_text", "no items", new JSONArray());
        }
        // What each order line takes from the stock, and the amount from the catalogue's prices.
        Map<String, Integer> wanted = new LinkedHashMap<String, Integer>();
        Map<String, String> kind = new HashMap<String, String>();
        double amount = 0;
        for (int i = 0; i < ordered.length(); i++) {
            JSONObject line = ordered.getJSONObject(i);
            JSONObject item = items.get(line.optString("product"));
            JSONObject variation = item == null ? null : find(item.getJSONArray("variations"), line.optString("variation"));
            if (variation == null) {
                throw new ApiServer.ApiException(400, "general_alert_text", "unknown product or variation", new JSONArray());
            }
            amount += variation.getDouble("price");
            count(wanted, kind, variation.getString("uid"), "variation");
            JSONArray options = line.optJSONArray("options");
            for (int j = 0; options != null && j < options.length(); j++) {
                JSONObject option = find(item.getJSONArray("options"), options.getString(j));
                if (option == null) {
                    throw new ApiServer.ApiException(400, "general_alert_text", "unknown option " + options.getString(j), new JSONArray());
                }
                amount += option.getDouble("price");
                count(wanted, kind, option.getString("uid"), "option");
            }
        }
        JSONObject payment = order.getJSONObject("payment");
        String method = payment.getString("method");
        JSONObject methodFees = shop.getJSONObject("payment").getJSONObject("method_fees");
        if (!methodFees.has(method)) {
            throw new ApiServer.ApiException(400, "general_alert_text", "unknown payment method " + method, new JSONArray());
        }
        if (Math.abs(Double.parseDouble(payment.getString("amount")) - amount) > 0.005) {
            throw new ApiServer.ApiException(400, "general_alert_text", "the amount should be " + money(amount), new JSONArray());
        }
        JSONArray fees = shop.getJSONObject("delivery").getJSONArray("fees");
        if (amount < Double.parseDouble(fees.getJSONObject(0).getString("min"))) {
            throw new ApiServer.ApiException(400, "catalog_order_minimum_basket_alert_text", "below the minimum", new JSONArray());
        }
        double deliveryFee = 0;
        for (int i = 0; i < fees.length(); i++) {
            if (amount > Double.parseDouble(fees.getJSONObject(i).getString("min"))) {
                deliveryFee = Double.parseDouble(fees.getJSONObject(i).getString("fee"));
            }
        }
        JSONObject costs = payment.getJSONObject("additionalcosts");
        if (Math.abs(deliveryFee - Double.parseDouble(costs.getString("delivery_fee").replace(",", "."))) > 0.005
                || Math.abs(Double.parseDouble(methodFees.getString(method)) - Double.parseDouble(costs.getString("method_fee").replace(",", "."))) > 0.005) {
            throw new ApiServer.ApiException(400, "general_alert_text", "the fees do not match", new JSONArray());
        }
        JSONObject delivery = order.getJSONObject("delivery");
        for (String key : new String[] {"firstname", "lastname", "email", "address", "postalcode", "city"}) {
            if (delivery.optString(key).trim().isEmpty()) {
                throw new ApiServer.ApiException(400, "clientcard_alert_inputmissing_text", key + " is missing", new JSONArray());
            }
        }
        synchronized (stock) {
            JSONArray outOfStock = new JSONArray();
            for (Map.Entry<String, Integer> e : wanted.entrySet()) {
                Integer left = stock.get(e.getKey());
                if (left != null && left < e.getValue()) {
                    outOfStock.put(new JSONObject().put(kind.get(e.getKey()), e.getKey()));
                }
            }
            if (outOfStock.length() > 0) {
                throw new ApiServer.ApiException(409, "catalog_order_no_stock_alert_text", "out of stock", outOfStock);
            }
            for (Map.Entry<String, Integer> e : wanted.entrySet()) {
                Integer left = stock.get(e.getKey());
                if (left != null) {
                    stock.put(e.getKey(), left - e.getValue());
                }
            }
        }
        String uid = "O" + (orders.size() + 1);
        boolean online = false;
        JSONArray onlineMethods = shop.getJSONObject("payment").getJSONArray("online");
        for (int i = 0; i < onlineMethods.length(); i++) {
            online |= onlineMethods.getString(i).equals(method);
        }
        JSONObject stored = new JSONObject(order.toString()).put("uid", uid).put("shop", shopUid).put("taken", new JSONObject(wanted))
                .put("total", money(amount + deliveryFee + Double.parseDouble(methodFees.getString(method))))
                .put("status", online ? "open" : "pending");
        JSONObject answer = new JSONObject().put("uid", uid);
        if (online) {
            stored.put("payment_url", ApiServer.HOST + "/webshop-pay/" + uid)
                    .put("redirect_url", ApiServer.HOST + "/webshop-pay/return/" + uid);
            answer.put("payment_url", stored.get("payment_url")).put("redirect_url", stored.get("redirect_url"));
        } else {
            answer.put("payment_url", JSONObject.NULL).put("redirect_url", JSONObject.NULL);
        }
        orders.put(uid, stored);
        return new JSONObject().put("success", true).put("order", answer);
    }

    /** A payment that did not go through gives its order's stock back. */
    private static void putBack(JSONObject taken) throws JSONException {
        synchronized (stock) {
            for (Iterator<String> it = taken.keys(); it.hasNext();) {
                String uid = it.next();
                Integer left = stock.get(uid);
                if (left != null) {
                    stock.put(uid, left + taken.getInt(uid));
                }
            }
        }
    }

    private static JSONObject find(JSONArray a, String uid) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getString("uid").equals(uid)) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    private static void count(Map<String, Integer> wanted, Map<String, String> kind, String uid, String what) {
        wanted.put(uid, wanted.containsKey(uid) ? wanted.get(uid) + 1 : 1);
        kind.put(uid, what);
    }

    static String money(double d) {
        return String.format(java.util.Locale.US, "%.2f", d);
    }
}
