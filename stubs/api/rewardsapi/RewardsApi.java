/*
 * A small working replacement of the newspaper's rewards API (api.php), which can't be had here.
 * It answers the requests that the app posts, from its own state and data.json beside it, on
 * 127.0.0.1, and serves the placeholder images under img/. It starts with no subscriber and no
 * promo code: only addSubscriber and addPromoCode, called by a test, add them.
 */
package rewardsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardsApi {
    private static final String API_KEY = "YOUR_API_KEY";
    private static final DateTimeFormatter PRETTY = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US);

    private static class Account {
        String email;
        boolean subscriber;
        String promoCode;
        String firstName;
        String lastName;
    }

    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final String base;
    private final JSONObject data;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, LocalDate> promoCodes = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    // device_key + "/" + coupon_id -> {redemption_next, redemption_last}
    private final Map<String, String[]> redemptions = new HashMap<>();
    private final List<JSONObject> taps = new ArrayList<>();
    private int serials;

    private RewardsApi() throws IOException, JSONException {
        data = new JSONObject(new String(resource("data.json"), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/api/api.php", this::answer);
        server.createContext("/img/", this::image);
        server.start();
    }

    public static RewardsApi start() throws IOException, JSONException {
        return new RewardsApi();
    }

    public String url() {
        return base + "api/api.php";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addSubscriber(String pin, String email) {
        Account account = new Account();
        account.email = email;
        account.subscriber = true;
        accounts.put(pin, account);
    }

    public synchronized void addPromoCode(String code, LocalDate endDate) {
        promoCodes.put(code, endDate);
    }

    public synchronized List<JSONObject> taps() {
        return new ArrayList<>(taps);
    }

    public synchronized String name(String pin) {
        Account account = accounts.get(pin);
        return account == null ? null : account.firstName + " " + account.lastName;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = RewardsApi.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("no " + name);
            }
            return in.readAllBytes();
        }
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/img/".length());
        byte[] body;
        try {
            body = name.contains("/") ? null : resource("img/" + name);
        } catch (IOException e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            send(exchange, body);
        }
        exchange.close();
    }

    private void answer(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                reply = handle(request);
            }
            reply.put("result_code", 200).put("result_message", "OK").put("result_from", request.getString("request"));
        } catch (Refusal r) {
            reply = result(r.code, r.getMessage());
        } catch (JSONException e) {
            reply = result(600, "Bad request: " + e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, reply.toString().getBytes(StandardCharsets.UTF_8));
        exchange.close();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject result(int code, String message) {
        try {
            return new JSONObject().put("result_code", code).put("result_message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject handle(JSONObject request) throws JSONException, Refusal {
        if (!API_KEY.equals(request.optString("api_key"))) {
            throw new Refusal(601, "Invalid API key");
        }
        String pin = request.optString("pin");
        String deviceKey = request.optString("device_key");
        if (!deviceKey.isEmpty() && !pin.equals(devices.get(deviceKey))) {
            throw new Refusal(603, "This device is not registered for this phone number");
        }
        switch (request.getString("request")) {
            case "register_user_and_mobile_device":
                return register(pin, request.optString("email"), null);
            case "promo_code_register":
                return register(pin, request.optString("email"), request.optString("promo_code"));
            case "promo_code_change":
                return changePromoCode(pin, request.optString("promo_code"));
            case "update_name":
                Account account = device(deviceKey);
                account.firstName = request.optString("first_name");
                account.lastName = request.optString("last_name");
                return new JSONObject();
            case "get_client_deets":
                return clientDeets(deviceKey);
            case "get_radius_offers":
                return radiusOffers(deviceKey, request);
            case "get_contests":
                access(device(deviceKey));
                JSONArray contests = new JSONArray();
                JSONArray stored = data.getJSONArray("contests");
                for (int i = 0; i < stored.length(); i++) {
                    contests.put(copy(new JSONObject(), stored.getJSONObject(i)));
                }
                return new JSONObject().put("contests", contests);
            case "send_tap":
                device(deviceKey);
                JSONObject tap = new JSONObject(request.toString());
                tap.remove("api_key");
                tap.remove("device_key");
                taps.add(tap);
                return new JSONObject();
            case "redeem_coupon":
                return redeem(deviceKey, request.optString("coupon_id"));
            default:
                throw new Refusal(602, "Unknown request");
        }
    }

    private Account device(String deviceKey) throws Refusal {
        if (deviceKey.isEmpty()) {
            throw new Refusal(603, "This device is not registered");
        }
        return accounts.get(devices.get(deviceKey));
    }

    private LocalDate validPromoCode(String code) throws Refusal {
        LocalDate end = promoCodes.get(code);
        if (end == null || end.isBefore(LocalDate.now())) {
            throw new Refusal(611, "The promo code is invalid or expired");
        }
        return end;
    }

    private void access(Account account) throws Refusal {
        if (!account.subscriber) {
            LocalDate end = promoCodes.get(account.promoCode);
            if (end.isBefore(LocalDate.now())) {
                throw new Refusal(612, "Your promo code expired on " + PRETTY.format(end) + ". Please update your promo code.");
            }
        }
    }

    private JSONObject register(String pin, String email, String promoCode) throws JSONException, Refusal {
        Account account = accounts.get(pin);
        LocalDate end = promoCode == null ? null : validPromoCode(promoCode);
        if (account == null && end == null) {
            throw new Refusal(609, "No subscription was found for this phone number. Enter a promo code to get access.");
        }
        if (account != null && !account.email.equalsIgnoreCase(email)) {
            throw new Refusal(604, "The e-mail address does not match this subscription");
        }
        if (account == null) {
            account = new Account();
            account.email = email;
            accounts.put(pin, account);
        }
        JSONObject reply = new JSONObject();
        if (end != null) {
            if (!account.subscriber) {
                account.promoCode = promoCode;
            }
            reply.put("end_date_pretty", PRETTY.format(end))
                    .put("greeting_message", "Welcome! Your promo code gives you free access until " + PRETTY.format(end) + ".");
        }
        String deviceKey = UUID.randomUUID().toString().replace("-", "");
        devices.put(deviceKey, pin);
        return reply.put("device_key", deviceKey).put("inactive_message", data.getString("inactive_message"));
    }

    private JSONObject changePromoCode(String pin, String promoCode) throws JSONException, Refusal {
        Account account = accounts.get(pin);
        if (account == null) {
            throw new Refusal(605, "No account was found for this phone number");
        }
        LocalDate end = validPromoCode(promoCode);
        account.promoCode = promoCode;
        return new JSONObject().put("end_date_pretty", PRETTY.format(end))
                .put("inactive_message", data.getString("inactive_message"));
    }

    private JSONObject clientDeets(String deviceKey) throws JSONException, Refusal {
        access(device(deviceKey));
        return copy(new JSONObject(), data.getJSONObject("sponsor"));
    }

    private JSONObject radiusOffers(String deviceKey, JSONObject request) throws JSONException, Refusal {
        access(device(deviceKey));
        double latitude;
        double longitude;
        double radius;
        try {
            radius = Double.parseDouble(request.getString("radius"));
            if (request.optString("mode").equals("zipcode")) {
                JSONArray place = data.getJSONObject("zipcodes").getJSONArray(request.getString("zipcode"));
                latitude = place.getDouble(0);
                longitude = place.getDouble(1);
            } else {
                latitude = Double.parseDouble(request.getString("latitude"));
                longitude = Double.parseDouble(request.getString("longitude"));
            }
        } catch (JSONException | NumberFormatException e) {
            throw new Refusal(613, "A known location and a radius are needed");
        }
        JSONArray offers = new JSONArray();
        JSONArray all = data.getJSONArray("offers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject offer = copy(data.getJSONObject("offer_defaults"), all.getJSONObject(i));
            // web-only offers have no place and are offered everywhere
            String distance = "";
            if (!offer.getString("latitude").isEmpty()) {
                double miles = miles(latitude, longitude,
                        Double.parseDouble(offer.getString("latitude")), Double.parseDouble(offer.getString("longitude")));
                if (miles > radius) {
                    continue;
                }
                distance = String.format(Locale.US, "%.2f", miles);
            }
            String[] redemption = redemptions.get(deviceKey + "/" + offer.getString("coupon_id"));
            offer.put("distance", distance)
                    .put("redeemed", redemption == null ? "0" : "1")
                    .put("redemption_next", redemption == null ? LocalDate.now().toString() : redemption[0])
                    .put("redemption_last", redemption == null ? "" : redemption[1]);
            offers.put(offer);
        }
        return new JSONObject().put("offers", offers);
    }

    private JSONObject redeem(String deviceKey, String couponId) throws JSONException, Refusal {
        access(device(deviceKey));
        JSONObject offer = null;
        JSONArray all = data.getJSONArray("offers");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("coupon_id").equals(couponId)) {
                offer = all.getJSONObject(i);
            }
        }
        if (offer == null) {
            throw new Refusal(615, "Unknown offer");
        }
        LocalDate today = LocalDate.now();
        String[] redemption = redemptions.get(deviceKey + "/" + couponId);
        if (redemption != null && (redemption[0].equals("NEVER") || LocalDate.parse(redemption[0]).isAfter(today))) {
            throw new Refusal(614, "This offer is not redeemable until " + redemption[0]);
        }
        String next;
        switch (offer.getString("redemption_frequency")) {
            case "daily":
                next = today.plusDays(1).toString();
                break;
            case "weekly":
                next = today.plusWeeks(1).toString();
                break;
            case "monthly":
                next = today.plusMonths(1).toString();
                break;
            default:
                next = "NEVER";
        }
        redemptions.put(deviceKey + "/" + couponId, new String[]{next, today.toString()});
        String serial = String.format(Locale.US, "%s-%06d", couponId, ++serials);
        return new JSONObject().put("serial", serial).put("redemption_next", next);
    }

    // A copy of stored over defaults; image paths in data.json ("img/...") are served by this
    // replacement itself.
    private JSONObject copy(JSONObject defaults, JSONObject stored) throws JSONException {
        JSONObject copy = new JSONObject(defaults.toString());
        for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String value = stored.getString(key);
            copy.put(key, value.startsWith("img/") ? base + value : value);
        }
        return copy;
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
