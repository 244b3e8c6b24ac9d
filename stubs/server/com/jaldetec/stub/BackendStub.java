/*
 * Stand-in for the app's backend (Constants.baseUrl: c-* and d-* calls) and for Google's
 * directions and places web services and the picture host, which can't be had here. It runs on
 * 127.0.0.1 from the data in backend-data.json beside it; its state lives in memory for one run.
 * Replies to c-* and d-* are written in the response encoding that Util.decrypt reads.
 */
package com.jaldetec.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaldetec.customers.utils.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves one in-memory fake of the app's backend, of the directions and places services and of the
 * picture host on a local HTTP server. Every request enters handle, which merges query and form
 * parameters and routes by path: sync calls go through call to a per-command method and come back
 * as an encoded success/failed envelope; directions and place replies are plain JSON, and any
 * other path gets a small PNG. The seed data, sessions, orders and ratings are shared by all
 * handlers, and each handler runs under the object's lock. pointApp has to run before the app
 * builds any screen.
 */
public class BackendStub {
    private final HttpServer server;
    private final JsonObject data;
    /**
     * Session token to userid; tokens are never removed, so every token issued in a run stays
     * valid.
     */
    private final Map<String, String> sessions = new HashMap<>();
    /**
     * Orders by orderid, holding the live objects that changeOrder and resendOrder modify.
     */
    private final Map<String, JsonObject> orders = new HashMap<>();
    private final List<JsonObject> ratings = new ArrayList<>();
    /**
     * The parameter map of the most recent request for each sync command, kept for lastCall.
     */
    private final Map<String, Map<String, String>> lastCalls = new HashMap<>();
    private int nextOrderId = 1001;
    /**
     * The first signup gets userid 2, and each later one gets the next number.
     */
    private int nextUserId = 2;

    public BackendStub() throws IOException {
        // Fails with an exception if backend-data.json is not on the classpath beside this class.
        data = JsonParser.parseReader(new InputStreamReader(
                BackendStub.class.getResourceAsStream("backend-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement customer : data.getAsJsonArray("customers")) {
            JsonObject c = customer.getAsJsonObject();
            // Seeded passwords become SHA-256 hex so that login and changePassword can compare
            // them against hash(input).
            c.addProperty("password", hash(c.get("password").getAsString()));
        }
        // Port 0 lets the system choose a free port, which rootUrl reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL on this machine; the app's URLs are this plus sync/, directions/ and place/. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The app's setting: points Constants' four URLs at this server, before any screen is built. */
    public void pointApp() {
        Constants.rootUrl = rootUrl();
        Constants.baseUrl = rootUrl() + "sync/";
        Constants.googleDirectionApiUrl = rootUrl() + "directions/";
        Constants.googlePlaceApiUrl = rootUrl() + "place/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Writes a reply the way Util.decrypt reads it back. */
    public static String encode(String json) {
        String t = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        // Swaps the ends of the Base64 text and reverses its middle: for t = "ABCDEFGHIJKL" the
        // result is "HIJKL" + "GF" + "ABCDE". t needs at least 10 characters, so the JSON must be
        // at least 7 bytes; every reply from call is far longer.
        String s = t.substring(t.length() - 5) + new StringBuilder(t.substring(5, t.length() - 5)).reverse() + t.substring(0, 5);
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Synchronized together with call and lastCall, so a test thread never sees state halfway
     * through a request.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        // Body parameters are added after query ones, so on a key sent both ways the body's value
        // wins.
        p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        try {
            if (path.startsWith("/sync/")) {
                String call = path.substring("/sync/".length());
                // Records the parameters before answering, so a call that fails still shows up in
                // lastCall.
                lastCalls.put(call, p);
                reply(ex, "text/plain", encode(call(call, p).toString()).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/directions/json")) {
                reply(ex, "application/json", directions(p).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/place/")) {
                reply(ex, "application/json", place(path.substring("/place/".length()), p).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                // Any path not matched above, including each picture URL, receives the same PNG.
                reply(ex, "image/png", picture());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A length of -1 sends the 500 with no body; an IOException is not caught here and
            // goes back to the HTTP server.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    /** The parameters of the last request to a c-* or d-* call, null when none came. */
    public synchronized Map<String, String> lastCall(String call) {
        // Returns the stored parameter map itself, not a copy.
        return lastCalls.get(call);
    }

    /** Answers a c-* or d-* call in-process, unencoded. */
    public synchronized JsonObject call(String call, Map<String, String> p) {
        // Commands in this first switch need no session; any other name, unknown ones included,
        // goes through the session check, so an unknown command only gets the unknown-command
        // reply when the token and userid are valid.
        switch (call) {
            case "c-login": return login(p);
            case "c-signup": return signup(p);
            case "c-drivernearby": return drivers(p);
            // A missing or non-numeric distance counts as 0 km, which gives price_first.
            case "c-getprice0": return ok(price("0", number(p.get("distance"))));
            case "c-getprice1": return ok(price("1", number(p.get("distance"))));
            case "c-partnercat": return ok(categories());
            case "c-partnernearby": return ok(merchantsNearby(p));
            case "c-partnerproduct": return ok(products("partner", p.get("partner"), false));
        }
        JsonObject user = session(p);
        if (user == null) {
            return failed("session not found");
        }
        switch (call) {
            case "c-chpass": return changePassword(user, p);
            case "c-chlocation":
                user.addProperty("lat", p.get("lat"));
                user.addProperty("lng", p.get("lng"));
                user.addProperty("location", p.get("location"));
                return ok(account(user));
            case "c-order0": return order(user, p, "0");
            case "c-order1": return order(user, p, "1");
            case "c-chorder": return changeOrder(user, p);
            case "c-resentorder": return resendOrder(user, p);
            case "c-getorder": return orderDriver(user, p);
            case "c-ratedriver": return rate(user, p);
            case "d-getmessage": return messages(user, p);
            case "d-sendmessage": return sendMessage(user, p);
            default: return failed("Perintah tidak dikenal");
        }
    }

    private JsonObject login(Map<String, String> p) {
        JsonObject user = customerByEmail(p.get("email"));
        // An absent password is hashed as the empty string and is compared against the stored hash
        // like any other.
        if (user == null || !user.get("password").getAsString().equals(hash(value(p, "password")))) {
            return failed("Email atau password salah");
        }
        return signedIn(user, p);
    }

    private JsonObject signup(Map<String, String> p) {
        // Each required field has to be non-empty; the first empty one names itself in the failure
        // message.
        for (String key : new String[]{"name", "email", "phone", "password", "gender"}) {
            if (value(p, key).isEmpty()) {
                return failed("Data " + key + " harus diisi");
            }
        }
        if (customerByEmail(p.get("email")) != null) {
            return failed("Email sudah terdaftar");
        }
        JsonObject user = new JsonObject();
        // Appending the new account to the customers table lets find and session locate it
        // afterwards.
        user.addProperty("userid", String.valueOf(nextUserId++));
        for (String key : new String[]{"name", "email", "phone", "gender"}) {
            user.addProperty(key, p.get(key));
        }
        user.addProperty("password", hash(p.get("password")));
        user.addProperty("picture", "img/customer.png");
        user.addProperty("lat", "0.0");
        user.addProperty("lng", "0.0");
        user.addProperty("location", "");
        user.addProperty("date_join", now());
        data.getAsJsonArray("customers").add(user);
        return signedIn(user, p);
    }

    private JsonObject signedIn(JsonObject user, Map<String, String> p) {
        user.addProperty("last_access", now());
        user.addProperty("last_device", value(p, "device"));
        // gcm_id is only overwritten when the request sends one, so a login without it keeps the
        // earlier value.
        if (p.containsKey("gcm_id")) {
            user.addProperty("gcm_id", p.get("gcm_id"));
        }
        // 32 hex characters from a random UUID; each signin adds a token without dropping older
        // ones.
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user.get("userid").getAsString());
        JsonObject session = new JsonObject();
        session.addProperty("token", token);
        JsonObject reply = ok(account(user));
        // The reply has the shape
        // {"response":"success","message":<account>,"session":{"token":...}}.
        reply.add("session", session);
        return reply;
    }

    private JsonObject account(JsonObject user) {
        JsonObject a = new JsonObject();
        for (String key : new String[]{"name", "userid", "phone", "email", "password", "gender", "picture",
                "date_join", "last_access", "last_device", "lat", "lng", "location", "gcm_id"}) {
            // Turns every listed field into a string, with "" where the account lacks one, so
            // signup accounts still have gcm_id and last_device.
            a.addProperty(key, user.has(key) ? user.get(key).getAsString() : "");
        }
        a.addProperty("banned", "0");
        a.addProperty("phone_valid", "1");
        return a;
    }

    private JsonObject session(Map<String, String> p) {
        String userid = sessions.get(value(p, "token"));
        // A token is accepted only together with the userid it was issued for; a missing token, or
        // another userid, gives null.
        return userid != null && userid.equals(p.get("userid")) ? find("customers", "userid", userid) : null;
    }

    private JsonObject changePassword(JsonObject user, Map<String, String> p) {
        if (!user.get("password").getAsString().equals(hash(value(p, "oldpass")))) {
            return failed("Password lama salah");
        }
        // An absent newpass2 never equals newpass1, so both fields are required.
        if (value(p, "newpass1").isEmpty() || !p.get("newpass1").equals(p.get("newpass2"))) {
            return failed("Password baru tidak sama");
        }
        user.addProperty("password", hash(p.get("newpass1")));
        JsonObject m = new JsonObject();
        m.addProperty("password", user.get("password").getAsString());
        return ok(m);
    }

    private JsonObject drivers(Map<String, String> p) {
        JsonArray near = new JsonArray();
        for (JsonObject d : within("drivers", p)) {
            JsonObject o = new JsonObject();
            o.addProperty("name", d.get("name").getAsString());
            o.addProperty("lat", d.get("lat").getAsString());
            o.addProperty("lng", d.get("lng").getAsString());
            near.add(o);
        }
        // When no driver is within range, the message is JSON null rather than an empty array.
        return ok(near.size() == 0 ? null : near);
    }

    private JsonArray merchantsNearby(Map<String, String> p) {
        JsonArray near = new JsonArray();
        for (JsonObject m : within("merchants", p)) {
            // Copies, so that changes to the reply never reach the seed data.
            near.add(m.deepCopy());
        }
        return near.size() == 0 ? null : near;
    }

    /** The fare: price_first for the first distance_first km, then price_next for each started distance_next km. */
    private JsonObject price(String service, double km) {
        JsonObject t = data.getAsJsonObject("tariffs").getAsJsonObject(service);
        double first = t.get("distance_first").getAsDouble(), next = t.get("distance_next").getAsDouble();
        // With, say, distance_first 3, distance_next 2, price_first 10000 and price_next 4000, 7.5
        // km gives ceil(4.5 / 2) = 3 steps and a price of 22000; 3 km or less gives 10000.
        long steps = km > first ? (long) Math.ceil((km - first) / next) : 0;
        JsonObject m = new JsonObject();
        m.addProperty("price", String.valueOf(t.get("price_first").getAsLong() + steps * t.get("price_next").getAsLong()));
        for (String key : new String[]{"price_first", "price_next", "distance_first", "distance_next"}) {
            m.addProperty(key, t.get(key).getAsString());
        }
        return m;
    }

    private JsonArray categories() {
        JsonArray cats = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            // Products listed under a category also carry their merchant record.
            c.add("product", products("category", c.get("id").getAsString(), true));
            cats.add(c);
        }
        return cats;
    }

    private JsonArray products(String key, String value, boolean withPartner) {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject pr = e.getAsJsonObject();
            // Compares as strings, so "5" and "5.0" do not match.
            if (!pr.get(key).getAsString().equals(value)) {
                continue;
            }
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "name", "price", "description", "available"}) {
                o.add(k, pr.get(k));
            }
            JsonObject img = new JsonObject();
            img.add("source", pr.get("img"));
            JsonArray imgs = new JsonArray();
            imgs.add(img);
            // The picture becomes a one-element array of {"source": img}.
            o.add("img", imgs);
            if (withPartner) {
                // Adds the merchant object found by find; if none matches, the field is JSON null.
                o.add("partner", find("merchants", "userid", pr.get("partner").getAsString()));
            }
            list.add(o);
        }
        return list;
    }

    private JsonObject order(JsonObject user, Map<String, String> p, String service) {
        double km = number(p.get("distance"));
        long price = Long.parseLong(price(service, km).get("price").getAsString());
        if (service.equals("1")) {
            // For service 1, product must be a JSON array of objects with product_id and
            // product_qty; an absent or malformed one, or an unknown product_id, throws and the
            // request gets a 500. For example, a fare of 22000 plus 2 × 15000 gives 52000.
            for (JsonElement e : JsonParser.parseString(value(p, "product")).getAsJsonArray()) {
                JsonObject item = e.getAsJsonObject();
                JsonObject pr = find("products", "id", item.get("product_id").getAsString());
                price += Long.parseLong(pr.get("price").getAsString()) * Long.parseLong(item.get("product_qty").getAsString());
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("orderid", String.valueOf(nextOrderId++));
        o.addProperty("userid", user.get("userid").getAsString());
        o.addProperty("distance", String.valueOf(km));
        o.addProperty("service", service);
        o.addProperty("status", "0");
        o.addProperty("payment_type", value(p, "payment_type"));
        o.addProperty("payment_status", value(p, "payment_status"));
        o.addProperty("price", String.valueOf(price));
        for (String key : new String[]{"lat_from", "lng_from", "lat_to", "lng_to", "location_to", "location_detail_to", "product"}) {
            o.addProperty(key, value(p, key));
        }
        // Accepts location_from or, when that key is absent, the older name location;
        // location_detail_from falls back the same way.
        o.addProperty("location_from", p.containsKey("location_from") ? value(p, "location_from") : value(p, "location"));
        o.addProperty("location_detail_from", p.containsKey("location_detail_from") ? value(p, "location_detail_from") : value(p, "location_detail"));
        o.addProperty("date_insert", now());
        o.addProperty("sent", "1");
        Map<String, String> from = new HashMap<>();
        from.put("lat", o.get("lat_from").getAsString());
        from.put("lng", o.get("lng_from").getAsString());
        JsonObject nearest = null;
        // The from map has no radius, so drivers are searched within the default 10 km of the
        // pickup point.
        for (JsonObject d : within("drivers", from)) {
            // With fem_only "1", only drivers whose gender is "f" qualify.
            boolean allowed = !"1".equals(p.get("fem_only")) || d.get("gender").getAsString().equals("f");
            if (allowed && (nearest == null || distanceKm(from, d) < distanceKm(from, nearest))) {
                nearest = d;
            }
        }
        // When no driver qualifies, the order is kept with driver "", which orderDriver later
        // treats as not found.
        o.addProperty("driver", nearest == null ? "" : nearest.get("userid").getAsString());
        orders.put(o.get("orderid").getAsString(), o);
        return ok(o.deepCopy());
    }

    private JsonObject ownOrder(JsonObject user, Map<String, String> p) {
        JsonObject o = orders.get(value(p, "orderid"));
        // The order has to exist and belong to the caller; both userids are compared as JSON
        // values.
        return o != null && o.get("userid").equals(user.get("userid")) ? o : null;
    }

    private JsonObject changeOrder(JsonObject user, Map<String, String> p) {
        JsonObject o = ownOrder(user, p);
        if (o == null) {
            return failed("Pesanan tidak ditemukan");
        }
        // Takes any status string, and "" when absent, without checking the transition.
        o.addProperty("status", value(p, "status"));
        o.addProperty("date_update", now());
        return ok(pick(o, "orderid", "date_update", "status"));
    }

    private JsonObject resendOrder(JsonObject user, Map<String, String> p) {
        JsonObject o = ownOrder(user, p);
        if (o == null) {
            return failed("Pesanan tidak ditemukan");
        }
        // Counts resends: a new order has sent "1", so the first resend makes it 2.
        o.addProperty("sent", String.valueOf(o.get("sent").getAsInt() + 1));
        o.addProperty("date_update", now());
        return ok(pick(o, "orderid", "sent", "date_update"));
    }

    private JsonObject orderDriver(JsonObject user, Map<String, String> p) {
        JsonObject o = ownOrder(user, p);
        // An unknown or foreign order, or one with no assigned driver, gives the same failure.
        JsonObject driver = o == null ? null : find("drivers", "userid", o.get("driver").getAsString());
        if (driver == null) {
            return failed("Driver tidak ditemukan");
        }
        JsonObject m = new JsonObject();
        m.add("driver", pick(driver, "userid", "email", "phone", "gender", "name", "picture", "lat", "lng", "location"));
        return ok(m);
    }

    private JsonObject rate(JsonObject user, Map<String, String> p) {
        if (find("drivers", "userid", value(p, "driver")) == null) {
            return failed("Driver tidak ditemukan");
        }
        JsonObject r = new JsonObject();
        r.addProperty("driver", p.get("driver"));
        // The star value is stored as sent, with no range check.
        r.addProperty("star", value(p, "star"));
        r.addProperty("userid", user.get("userid").getAsString());
        ratings.add(r);
        return ok(pick(r, "driver", "star"));
    }

    /** The account's inbox, newest first, one page at a time; "data" is null past the last page. */
    private JsonObject messages(JsonObject user, Map<String, String> p) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("inbox")) {
            if (e.getAsJsonObject().get("userid").equals(user.get("userid"))) {
                // Adding at index 0 reverses inbox order; since sendMessage appends, the newest
                // comes first.
                mine.add(0, e.getAsJsonObject());
            }
        }
        int size = data.get("pageSize").getAsInt();
        // A missing, non-numeric or non-positive page reads as 1, and a fraction is cut, so "2.7"
        // is page 2.
        int page = Math.max(1, (int) number(p.get("page")));
        JsonArray rows = new JsonArray();
        // With pageSize 10 and 23 messages, page 3 covers indexes 20 to 22, three rows; page 4 has
        // none, so data is null.
        for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
            rows.add(pick(mine.get(i), "message", "type", "date_insert"));
        }
        JsonObject m = new JsonObject();
        m.add("data", rows.size() == 0 ? JsonNull.INSTANCE : rows);
        return ok(m);
    }

    private JsonObject sendMessage(JsonObject user, Map<String, String> p) {
        if (value(p, "message").isEmpty()) {
            return failed("Pesan kosong");
        }
        JsonObject m = new JsonObject();
        m.addProperty("userid", user.get("userid").getAsString());
        // Messages sent from the app are stored with type "1".
        m.addProperty("type", "1");
        m.addProperty("message", p.get("message"));
        m.addProperty("date_insert", now());
        data.getAsJsonArray("inbox").add(m);
        return ok(m.deepCopy());
    }

    private JsonObject directions(Map<String, String> p) {
        // Origin and destination must each be "lat,lng"; a value without a comma throws and gives
        // a 500.
        String[] o = value(p, "origin").split(","), d = value(p, "destination").split(",");
        Map<String, String> from = new HashMap<>(), to = new HashMap<>();
        from.put("lat", o[0]);
        from.put("lng", o[1]);
        to.put("lat", d[0]);
        to.put("lng", d[1]);
        JsonObject distance = new JsonObject();
        // Metres of straight-line distance, not road distance, put at
        // routes[0].legs[0].distance.value.
        distance.addProperty("value", Math.round(haversineKm(from, to) * 1000));
        JsonObject leg = new JsonObject();
        leg.add("distance", distance);
        JsonObject route = new JsonObject();
        route.add("legs", array(leg));
        JsonObject reply = new JsonObject();
        reply.add("routes", array(route));
        return reply;
    }

    private JsonObject place(String call, Map<String, String> p) {
        JsonObject reply = new JsonObject();
        if (call.equals("autocomplete/json")) {
            String input = value(p, "input").toLowerCase();
            JsonArray predictions = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("places")) {
                JsonObject pl = e.getAsJsonObject();
                // Case-insensitive substring match on the description; empty input matches
                // nothing.
                if (!input.isEmpty() && pl.get("description").getAsString().toLowerCase().contains(input)) {
                    predictions.add(pick(pl, "description", "place_id"));
                }
            }
            reply.add("predictions", predictions);
        } else {
            // Every other place path is answered as a details lookup by placeid; an unknown id
            // gives an empty object with no result.
            JsonObject pl = find("places", "place_id", value(p, "placeid"));
            if (pl != null) {
                JsonObject geometry = new JsonObject();
                geometry.add("location", pick(pl, "lat", "lng"));
                JsonObject result = new JsonObject();
                result.add("geometry", geometry);
                result.add("formatted_address", pl.get("description"));
                reply.add("result", result);
            }
        }
        return reply;
    }

    private List<JsonObject> within(String table, Map<String, String> p) {
        // The radius is in kilometres with a default of 10, and a driver or merchant exactly on
        // the boundary counts as within range.
        double radius = p.containsKey("radius") ? number(p.get("radius")) : 10;
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(table)) {
            if (distanceKm(p, e.getAsJsonObject()) <= radius) {
                near.add(e.getAsJsonObject());
            }
        }
        return near;
    }

    private static double distanceKm(Map<String, String> p, JsonObject o) {
        Map<String, String> q = new HashMap<>();
        q.put("lat", o.get("lat").getAsString());
        q.put("lng", o.get("lng").getAsString());
        // Coordinates stored in the table are read as strings and parsed by number, so a
        // non-numeric one counts as 0.
        return haversineKm(p, q);
    }

    private static double haversineKm(Map<String, String> a, Map<String, String> b) {
        double lat1 = Math.toRadians(number(a.get("lat"))), lat2 = Math.toRadians(number(b.get("lat")));
        double dLat = lat2 - lat1, dLng = Math.toRadians(number(b.get("lng")) - number(a.get("lng")));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Great-circle distance on a sphere of radius 6371 km: from -6.2, 106.8166 to -6.2,
        // 106.8266 it is about 1.105 km, which directions returns as 1105 m.
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private JsonObject customerByEmail(String email) {
        // Trims the given address and looks for an exact match; null becomes "".
        return find("customers", "email", email == null ? "" : email.trim());
    }

    private JsonObject find(String table, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(table)) {
            // Linear scan that returns the first match; every row has to have the key, otherwise
            // this throws.
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) {
            // A key that from lacks is written as JSON null.
            o.add(key, from.get(key));
        }
        return o;
    }

    private static JsonArray array(JsonElement element) {
        JsonArray a = new JsonArray();
        a.add(element);
        return a;
    }

    private static JsonObject ok(JsonElement message) {
        JsonObject o = new JsonObject();
        o.addProperty("response", "success");
        o.add("message", message == null ? JsonNull.INSTANCE : message);
        return o;
    }

    private static JsonObject failed(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("response", "failed");
        o.addProperty("message", message);
        return o;
    }

    private static String value(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            // Covers null as well as text that cannot be parsed, since both throw runtime
            // exceptions.
            return 0;
        }
    }

    private static String hash(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                // Lowercase hex, two digits per byte, 64 characters in all.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        // Formatted in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> p = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return p;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty name are dropped; a repeated name keeps its last
            // value, and '+' decodes to a space.
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static byte[] picture() throws IOException {
        // A 32×32 PNG filled with one colour, serving as every picture.
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFF, 0xB7, 0x4D));
        g.fillRect(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        // The length is sent in advance, and closing the body stream ends the exchange.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
