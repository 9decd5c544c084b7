// Stands in for the app's own server, which cannot be had here (see README): a small working
// replacement on 127.0.0.1, port 8080 for the API and port 80 for the image paths. It is seeded
// from stubs/data.json and keeps everything sent to it in memory.
package lorvotro.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer implements HttpHandler {

    static final String STARTED_PROPERTY = "lorvotro.stubserver.started";

    static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Reply {
        int status = 200;
        String type;
        byte[] body;
        String token;

        Reply(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    static class Auction {
        int id;
        long sellerId;
        boolean repo;
        JsonObject info;
        JsonArray details;
        long start;
        long end;
        boolean uploaded;
        List<Photo> photos = new ArrayList<>();
        List<Bid> bids = new ArrayList<>();
    }

    static class Photo {
        int id;
        long angleId;
        String relativeUrl;
    }

    static class Bid {
        int id;
        long userId;
        long price;
    }

    static class Insurance {
        int id;
        long userId;
        boolean comprehensive;
        long cost;
        long time;
        Map<String, byte[]> files = new HashMap<>();
    }

    final JsonObject data;
    byte[] terms;
    final Map<Long, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> tokens = new HashMap<>();
    final Map<Long, JsonObject> models = new LinkedHashMap<>();
    final Map<Long, JsonObject> variants = new LinkedHashMap<>();
    final Map<Long, JsonObject> params = new HashMap<>();
    final Map<Long, JsonObject> categories = new HashMap<>();
    final Map<Integer, Auction> auctions = new LinkedHashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Map<Integer, Insurance> requests = new LinkedHashMap<>();
    final Map<Integer, Insurance> transfers = new LinkedHashMap<>();
    long nextUserId = 1000;
    int nextAuctionId = 1000;
    int nextId = 5000;

    StubServer(JsonObject data) {
        this.data = data;
        long startTime = now();
        for (JsonElement e : data.getAsJsonArray("users"))
            users.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("models")) {
            models.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
            for (JsonElement v : e.getAsJsonObject().getAsJsonArray("variants")) {
                v.getAsJsonObject().addProperty("modelId", num(e.getAsJsonObject(), "id"));
                variants.put(num(v.getAsJsonObject(), "id"), v.getAsJsonObject());
            }
        }
        for (JsonElement e : data.getAsJsonArray("certificationCategories"))
            categories.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (String list : new String[]{"certificationParams", "damagedListParams"})
            for (JsonElement e : data.getAsJsonArray(list))
                params.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());

        for (JsonElement e : data.getAsJsonArray("auctions")) {
            JsonObject s = e.getAsJsonObject();
            Auction a = createAuction(users.get(num(s, "sellerId")), s);
            a.id = (int) num(s, "id");
            auctions.put(a.id, a);
            a.uploaded = true;
            a.start = startTime + num(s, "startOffset");
            a.end = startTime + num(s, "endOffset");
            for (JsonElement angleId : s.getAsJsonArray("photoAngleIds"))
                addPhoto(a, angleId.getAsLong(), jpeg(Color.HSBtoRGB(angleId.getAsInt() / 6f, 0.5f, 0.8f)));
            for (JsonElement b : s.getAsJsonArray("bids"))
                bid(a, num(b.getAsJsonObject(), "userId"), num(b.getAsJsonObject(), "bidPrice"));
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stub server: API on http://127.0.0.1:" + Integer.getInteger("stubserver.port", 8080)
                + ", images on http://127.0.0.1:" + Integer.getInteger("stubserver.imagePort", 80));
    }

    /**
     * Starts the server once per JVM; a second class loader's copy of this class finds it running.
     */
    public static synchronized void ensureStarted() {
        if (System.getProperty(STARTED_PROPERTY) != null)
            return;
        try {
            start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(STARTED_PROPERTY, "true");
    }

    static void start() throws IOException {
        String dataFile = System.getProperty("stubserver.data", "stubs/data.json");
        StubServer handler = new StubServer(JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject());
        handler.terms = Files.readAllBytes(Paths.get(dataFile).resolveSibling("tnc-app.html"));
        ExecutorService executor = Executors.newFixedThreadPool(4);
        for (int port : new int[]{Integer.getInteger("stubserver.port", 8080), Integer.getInteger("stubserver.imagePort", 80)}) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.createContext("/", handler);
                server.setExecutor(executor);
                server.start();
            } catch (BindException e) {
                System.out.println("Stub server: port " + port + " not bound (" + e.getMessage() + "), taken as already up");
            }
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex);
        Reply r;
        synchronized (this) {
            try {
                r = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), body);
            } catch (Refused e) {
                r = error(e.status, e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = error(400, "Bad request: " + e);
            }
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.token != null)
            ex.getResponseHeaders().set("x-auth-token", r.token);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(r.body);
        out.close();
    }

    Reply route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body) {
        boolean get = method.equals("GET"), post = method.equals("POST"), put = method.equals("PUT");
        Matcher m;

        // calls without a token
        if (get && (m = match(path, "/resized/[^/]+/(.+)")) != null) {
            byte[] image = images.get(m.group(1));
            if (image == null)
                throw new Refused(404, "No such image");
            return new Reply("image/jpeg", image);
        }
        if (get && path.equals("/tnc-app.html"))
            return new Reply("text/html; charset=utf-8", terms);
        if (get && path.equals("/versions/auction"))
            return text(str(data, "appVersion"));
        if (get && path.equals("/states/quick")) {
            JsonArray states = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("states"))
                states.add(idName(e.getAsJsonObject()));
            return json(states);
        }
        if (get && (m = match(path, "/states/(\\d+)/cities")) != null) {
            JsonArray cities = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("states"))
                if (num(e.getAsJsonObject(), "id") == Long.parseLong(m.group(1)))
                    for (JsonElement c : e.getAsJsonObject().getAsJsonArray("cities"))
                        cities.add(idName(c.getAsJsonObject()));
            return json(cities);
        }
        if (post && path.equals("/auth/login"))
            return login(parse(body));
        if (post && path.equals("/signup/dealer"))
            return signUp(parse(body));

        JsonObject u = tokens.get(ex.getRequestHeaders().getFirst("x-auth-token"));
        if (u == null)
            throw new Refused(401, "Session expired, please log in again");
        long uid = num(u, "id");

        // account
        if (get && (m = match(path, "/users/(\\d+)/dealer")) != null) {
            if (Long.parseLong(m.group(1)) != uid || isBank(u))
                throw new Refused(403, "Not a dealer");
            JsonObject o = new JsonObject();
            for (String k : new String[]{"isNewBikeDealer", "isUsedBikeDealer", "isAllowedToBid"})
                o.addProperty(k, u.has(k) && u.get(k).getAsBoolean());
            o.addProperty("companyName", str(u, "companyName"));
            return json(o);
        }
        if (put && (m = match(path, "/users/(\\d+)/password")) != null) {
            JsonObject b = parse(body);
            if (Long.parseLong(m.group(1)) != uid)
                throw new Refused(403, "Not your account");
            if (!str(b, "oldPassword").equals(str(u, "password")))
                throw new Refused(400, "Old password is wrong");
            if (str(b, "password").isEmpty())
                throw new Refused(400, "New password is empty");
            u.addProperty("password", str(b, "password"));
            JsonObject o = new JsonObject();
            o.addProperty("id", uid);
            return json(o);
        }
        if (post && path.equals("/fcm")) {
            String deviceId = str(parse(body), "deviceId");
            if (deviceId.isEmpty())
                throw new Refused(400, "deviceId is empty");
            u.addProperty("fcmToken", deviceId);
            return text("true");
        }

        // master data
        if (get && path.equals("/bikes/dump")) {
            JsonArray out = new JsonArray();
            for (JsonObject model : models.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", num(model, "id"));
                o.addProperty("brandName", str(model, "brandName"));
                o.addProperty("name", str(model, "name"));
                JsonArray vs = new JsonArray();
                for (JsonElement v : model.getAsJsonArray("variants"))
                    vs.add(idName(v.getAsJsonObject()));
                o.add("variants", vs);
                out.add(o);
            }
            return json(out);
        }
        if (get && path.equals("/photoangles/auctions"))
            return json(data.getAsJsonArray("photoAngles"));
        if (get && path.equals("/certificationparams/auctions")) {
            JsonObject o = new JsonObject();
            o.add("params", paramList("certificationParams"));
            o.add("damagedList", paramList("damagedListParams"));
            return json(o);
        }

        // auction upload
        if (post && path.equals("/usedbikes/auctions/params")) {
            JsonObject b = parse(body);
            for (Auction a : auctions.values())
                if (str(a.info, "registrationNumber").equalsIgnoreCase(str(b, "registrationNumber").trim()))
                    throw new Refused(409, "Duplicate Registration number (" + a.id + ")");
            Auction a = createAuction(u, b);
            a.id = nextAuctionId++;
            auctions.put(a.id, a);
            return text("" + a.id);
        }
        if (post && (m = match(path, "/usedbikes/(\\d+)/auctions/photos/angles/(\\d+)")) != null) {
            Auction a = ownAuction(uid, m.group(1));
            boolean known = false;
            for (JsonElement e : data.getAsJsonArray("photoAngles"))
                known |= num(e.getAsJsonObject(), "id") == Long.parseLong(m.group(2));
            if (!known)
                throw new Refused(404, "No such photo angle");
            byte[] file = filePart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            if (file == null)
                throw new Refused(400, "No file part");
            return text("" + addPhoto(a, Long.parseLong(m.group(2)), file).id);
        }
        if (put && (m = match(path, "/usedbikes/(\\d+)/auctions/uploaded")) != null) {
            Auction a = ownAuction(uid, m.group(1));
            if (!a.uploaded) {
                a.uploaded = true;
                a.start = now();
                a.end = a.start + num(data, "auctionDurationSeconds");
            }
            return text("true");
        }

        // auctions and bids
        if (get && path.equals("/auctions/report/myauctions")) {
            JsonArray out = new JsonArray();
            for (Auction a : auctions.values()) {
                if (a.sellerId != uid || !a.uploaded)
                    continue;
                JsonObject o = auctionJson(a);
                o.addProperty("sellerUserName", str(u, "fullName"));
                for (String k : new String[]{"latitude", "longitude"})
                    o.add(k, a.info.get(k));
                o.addProperty("endTime", a.end);
                JsonArray bids = new JsonArray();
                for (Bid b : a.bids)
                    bids.add(bidJson(b));
                o.add("bids", bids);
                out.add(o);
            }
            return json(out);
        }
        if (get && (m = match(path, "/(auctions|repoauctions)/(live|scheduled|recentclosed|won)")) != null) {
            boolean repo = m.group(1).equals("repoauctions");
            String list = m.group(2);
            long now = now();
            JsonArray out = new JsonArray();
            for (Auction a : auctions.values()) {
                if (!a.uploaded || a.repo != repo || a.sellerId == uid)
                    continue;
                Bid mine = bidOf(a, uid);
                boolean started = now >= a.start, ended = now >= a.end;
                boolean listed = list.equals("live") ? started && !ended
                        : list.equals("scheduled") ? !started
                        : list.equals("recentclosed") ? ended && mine != null && best(a) != mine && now - a.end <= num(data, "recentlyClosedSeconds")
                        : ended && mine != null && best(a) == mine;
                if (!listed)
                    continue;
                JsonObject o = auctionJson(a);
                if (mine != null) {
                    JsonArray bids = new JsonArray();
                    bids.add(bidJson(mine));
                    o.add("bids", bids);
                }
                out.add(o);
            }
            return json(out);
        }
        if (post && (m = match(path, "/(auctions|repoauctions)/(\\d+)/bids")) != null) {
            Auction a = auctions.get(Integer.parseInt(m.group(2)));
            if (a == null || !a.uploaded)
                throw new Refused(404, "No such auction");
            long price = num(parse(body), "bidPrice");
            if (now() - a.end > num(data, "recentlyClosedSeconds"))
                throw new Refused(400, "The auction has ended");
            if (now() < a.start && !a.repo)
                throw new Refused(400, "The auction has not started yet");
            checkPrice(a, price);
            return json(bidJson(bid(a, uid, price)));
        }
        if (put && (m = match(path, "/auctions/(\\d+)/bids/(\\d+)/revise")) != null) {
            Auction a = auctions.get(Integer.parseInt(m.group(1)));
            Bid mine = a == null ? null : bidOf(a, uid);
            if (mine == null || mine.id != Integer.parseInt(m.group(2)))
                throw new Refused(404, "No such bid of yours");
            long price = num(parse(body), "bidPrice");
            checkPrice(a, price);
            mine.price = price;
            return json(bidJson(mine));
        }

        // insurance
        if (get && path.equals("/insurancerequests/tpprice"))
            return json(data.getAsJsonObject("tpPrice"));
        if (get && path.equals("/insurancerequests/bikes")) {
            String name = q.containsKey("name") ? q.get("name").toLowerCase() : "";
            int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 10;
            JsonArray out = new JsonArray();
            for (JsonObject v : variants.values()) {
                String bikeName = bikeName(v);
                if (out.size() < limit && bikeName.toLowerCase().contains(name)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", num(v, "id"));
                    o.addProperty("name", bikeName);
                    out.add(o);
                }
            }
            return json(out);
        }
        if (get && path.equals("/insurancerequests/estimate")) {
            JsonObject v = q.containsKey("bikeId") ? variants.get(Long.parseLong(q.get("bikeId"))) : null;
            if (v == null || !q.containsKey("registrationDate"))
                throw new Refused(404, "No such bike or no registration date");
            JsonObject ins = data.getAsJsonObject("insurance");
            long cc = num(models.get(num(v, "modelId")), "cc");
            u.addProperty("estimateCc", cc);
            long age = Math.max(0, (now() - Long.parseLong(q.get("registrationDate"))) / (365L * 24 * 3600));
            long percent = Math.max(num(ins, "minIdvPercent"), 100 - num(ins, "depreciationPercentPerYear") * age);
            long idv = num(v, "price") * percent / 100;
            JsonArray out = new JsonArray();
            for (JsonElement choice : ins.getAsJsonArray("idvChoicesPercent")) {
                JsonObject o = new JsonObject();
                o.addProperty("idv", idv * choice.getAsLong() / 100);
                o.addProperty("premium", premium(idv * choice.getAsLong() / 100, cc));
                out.add(o);
            }
            return json(out);
        }
        if (post && path.equals("/insurancerequests")) {
            JsonObject b = parse(body);
            if (b.has("isComprehensive") && b.get("isComprehensive").getAsBoolean() && num(b, "idv") <= 0)
                throw new Refused(400, "A comprehensive insurance needs an IDV");
            Insurance r = newInsurance(uid);
            r.comprehensive = b.has("isComprehensive") && b.get("isComprehensive").getAsBoolean();
            r.cost = r.comprehensive ? premium(num(b, "idv"), num(u, "estimateCc"))
                    : tpPrice(num(data.getAsJsonObject("insurance"), "tpRequestCc"));
            requests.put(r.id, r);
            return text("" + r.id);
        }
        if (post && path.equals("/insurancerequests/transfers")) {
            if (str(parse(body), "regNo").isEmpty())
                throw new Refused(400, "Registration number is empty");
            Insurance r = newInsurance(uid);
            transfers.put(r.id, r);
            return text("" + r.id);
        }
        if (post && (m = match(path, "/insurancerequests/(transfers/)?(\\d+)/photos/(RC|ID1|ID2)")) != null) {
            Insurance r = (m.group(1) != null ? transfers : requests).get(Integer.parseInt(m.group(2)));
            if (r == null || r.userId != uid)
                throw new Refused(404, "No such request of yours");
            byte[] file = filePart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            if (file == null)
                throw new Refused(400, "No file part");
            r.files.put(m.group(3), file);
            return text("true");
        }
        if (get && path.equals("/insurancerequests/dealers/report")) {
            Map<String, JsonObject> months = new LinkedHashMap<>();
            List<Insurance> list = new ArrayList<>(requests.values());
            list.sort((x, y) -> Long.compare(y.time, x.time));
            for (Insurance r : list) {
                if (r.userId != uid)
                    continue;
                LocalDate d = Instant.ofEpochSecond(r.time).atZone(ZoneId.systemDefault()).toLocalDate();
                String monthNameYear = d.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + d.getYear();
                JsonObject o = months.get(monthNameYear);
                if (o == null) {
                    o = new JsonObject();
                    o.addProperty("year", "" + d.getYear());
                    o.addProperty("monthNameYear", monthNameYear);
                    for (String k : new String[]{"comprehensiveInsuranceCount", "tpCount", "comprehensiveCost", "tpCost"})
                        o.addProperty(k, 0);
                    months.put(monthNameYear, o);
                }
                String count = r.comprehensive ? "comprehensiveInsuranceCount" : "tpCount";
                String cost = r.comprehensive ? "comprehensiveCost" : "tpCost";
                o.addProperty(count, num(o, count) + 1);
                o.addProperty(cost, num(o, cost) + r.cost);
            }
            JsonArray out = new JsonArray();
            for (JsonObject o : months.values())
                out.add(o);
            return json(out);
        }

        throw new Refused(404, "No such call: " + method + " " + path);
    }

    Reply login(JsonObject b) {
        for (JsonObject u : users.values()) {
            boolean idMatches = b.has("mobileNo") ? str(u, "mobileNo").equals(str(b, "mobileNo"))
                    : !str(b, "email").isEmpty() && str(u, "email").equalsIgnoreCase(str(b, "email"));
            if (idMatches && str(u, "password").equals(str(b, "password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, u);
                JsonObject o = new JsonObject();
                o.addProperty("id", num(u, "id"));
                o.addProperty("role", str(u, "role"));
                o.addProperty("cityId", num(u, "cityId"));
                o.addProperty("fullName", str(u, "fullName"));
                Reply r = json(o);
                r.token = token;
                return r;
            }
        }
        throw new Refused(401, "Wrong mobile number, e-mail or password");
    }

    Reply signUp(JsonObject b) {
        if (str(b, "mobileNo").isEmpty() || str(b, "email").isEmpty() || str(b, "password").isEmpty())
            throw new Refused(400, "Mobile number, e-mail and password are required");
        for (JsonObject u : users.values()) {
            if (str(u, "mobileNo").equals(str(b, "mobileNo")))
                throw new Refused(409, "Mobile number " + str(b, "mobileNo") + " is already registered");
            if (str(u, "email").equalsIgnoreCase(str(b, "email")))
                throw new Refused(409, "E-mail " + str(b, "email") + " is already registered");
        }
        JsonObject u = b.deepCopy();
        u.addProperty("id", nextUserId++);
        u.addProperty("role", "DEALER");
        u.addProperty("fullName", str(b, "personName"));
        u.addProperty("isAllowedToBid", false);
        users.put(num(u, "id"), u);
        JsonObject o = new JsonObject();
        o.addProperty("id", num(u, "id"));
        return json(o);
    }

    /**
     * A new auction of the seller from a used bike as AuctionSync posts it, still without its id;
     * it starts with the uploaded mark.
     */
    Auction createAuction(JsonObject seller, JsonObject b) {
        if (str(b, "registrationNumber").trim().isEmpty())
            throw new Refused(400, "Registration number is empty");
        JsonObject model = models.get(num(b, "bikeId"));
        JsonObject variant = variants.get(num(b, "variantId"));
        if (model == null || (num(b, "variantId") != 0 && (variant == null || num(variant, "modelId") != num(model, "id"))))
            throw new Refused(400, "Unknown bike model or variant");
        Auction a = new Auction();
        a.sellerId = num(seller, "id");
        a.repo = isBank(seller);
        a.info = b.deepCopy();
        a.info.addProperty("registrationNumber", str(b, "registrationNumber").trim().toUpperCase());
        a.details = new JsonArray();
        if (b.has("usedBikeCertificationDetails")) {
            for (JsonElement e : b.getAsJsonArray("usedBikeCertificationDetails")) {
                JsonObject c = e.getAsJsonObject();
                if (!c.has("paramOptionId") || c.get("paramOptionId").isJsonNull())
                    continue;
                JsonObject param = params.get(num(c, "certificationParamId"));
                JsonObject option = null;
                for (JsonElement o : param == null ? new JsonArray() : param.getAsJsonArray("options"))
                    if (num(o.getAsJsonObject(), "id") == num(c, "paramOptionId"))
                        option = o.getAsJsonObject();
                if (option == null)
                    throw new Refused(400, "Unknown certification param " + num(c, "certificationParamId") + " or option " + num(c, "paramOptionId"));
                JsonObject category = categories.get(num(param, "categoryId"));
                JsonObject d = new JsonObject();
                d.addProperty("certificationCategoryId", num(category, "id"));
                d.addProperty("certificationCategoryName", str(category, "name"));
                d.addProperty("certificationCategoryPriority", num(category, "priority"));
                d.addProperty("certificationParamId", num(param, "id"));
                d.addProperty("certificationParamName", str(param, "name"));
                d.addProperty("paramRating", str(option, "rating"));
                d.addProperty("paramValue", str(option, "name"));
                d.addProperty("certificationParamPriority", num(param, "priority"));
                a.details.add(d);
            }
        }
        return a;
    }

    Auction ownAuction(long uid, String id) {
        Auction a = auctions.get(Integer.parseInt(id));
        if (a == null || a.sellerId != uid)
            throw new Refused(404, "No such bike of yours");
        return a;
    }

    /**
     * Stores the photo of an angle, in place of an earlier one of that angle.
     */
    Photo addPhoto(Auction a, long angleId, byte[] bytes) {
        a.photos.removeIf(p -> p.angleId == angleId);
        Photo p = new Photo();
        p.id = nextId++;
        p.angleId = angleId;
        p.relativeUrl = "usedbikes/" + a.id + "/" + angleId + "-" + p.id + ".jpg";
        images.put(p.relativeUrl, bytes);
        a.photos.add(p);
        return p;
    }

    JsonObject auctionJson(Auction a) {
        JsonObject in = a.info;
        JsonObject model = models.get(num(in, "bikeId"));
        JsonObject variant = variants.get(num(in, "variantId"));
        JsonObject seller = users.get(a.sellerId);
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("brandName", str(model, "brandName"));
        o.addProperty("bikeName", str(model, "name"));
        if (variant != null)
            o.addProperty("variantName", str(variant, "name"));
        o.addProperty("year", num(in, "year"));
        o.addProperty("registrationNumber", str(in, "registrationNumber"));
        o.addProperty("cityName", cityName(num(seller, "cityId")));
        for (String k : new String[]{"kmRun", "postedSalePrice", "parkingCharge", "rcStatus"})
            if (in.has(k) && !in.get(k).isJsonNull())
                o.add(k, in.get(k));
        o.addProperty("startTime", a.start);
        o.addProperty("onlineEndTime", a.end);
        Bid best = best(a);
        o.addProperty("bestBid", best == null ? 0 : best.price);
        o.addProperty("numBids", a.bids.size());
        o.addProperty("isRepoBike", a.repo);
        o.addProperty("auctionStatus", now() < a.start ? "SCHEDULED" : now() < a.end ? "LIVE" : "ENDED");
        if (best != null && now() >= a.end)
            o.addProperty("finalPrice", best.price);
        if (a.repo) {
            o.addProperty("bankName", str(seller, "companyName"));
            o.addProperty("yardName", seller.has("yardName") ? str(seller, "yardName") : cityName(num(seller, "cityId")));
        }
        o.addProperty("ubComments", str(in, "comments"));
        for (String k : new String[]{"isNameMismatch", "isHpMismatch", "isBankMismatch"})
            o.addProperty(k, in.has(k) && in.get(k).getAsBoolean());
        JsonArray photos = new JsonArray();
        for (Photo p : a.photos) {
            JsonObject po = new JsonObject();
            po.addProperty("id", p.id);
            po.addProperty("relativeUrl", p.relativeUrl);
            po.addProperty("isMain", p.angleId == num(data, "mainPhotoAngleId"));
            photos.add(po);
        }
        o.add("photos", photos);
        o.add("usedBikeCertificationDetails", a.details);
        return o;
    }

    /**
     * The user's bid on the auction: a new one, or the user's earlier bid with the new price.
     */
    Bid bid(Auction a, long userId, long price) {
        Bid b = bidOf(a, userId);
        if (b == null) {
            b = new Bid();
            b.id = nextId++;
            b.userId = userId;
            a.bids.add(b);
        }
        b.price = price;
        return b;
    }

    static Bid bidOf(Auction a, long userId) {
        for (Bid b : a.bids)
            if (b.userId == userId)
                return b;
        return null;
    }

    /**
     * The highest bid; of equal bids the earliest.
     */
    static Bid best(Auction a) {
        Bid best = null;
        for (Bid b : a.bids)
            if (best == null || b.price > best.price || (b.price == best.price && b.id < best.id))
                best = b;
        return best;
    }

    static void checkPrice(Auction a, long price) {
        Bid best = best(a);
        if (price <= 0)
            throw new Refused(400, "Enter a bid value");
        if (best != null && price < best.price)
            throw new Refused(400, "Bid value is less than the highest bid of " + best.price);
    }

    static JsonObject bidJson(Bid b) {
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        o.addProperty("bidPrice", b.price);
        return o;
    }

    JsonArray paramList(String list) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonObject p = e.getAsJsonObject();
            JsonObject o = idName(p);
            o.addProperty("categoryId", num(p, "categoryId"));
            o.addProperty("categoryName", str(categories.get(num(p, "categoryId")), "name"));
            JsonArray options = new JsonArray();
            for (JsonElement opt : p.getAsJsonArray("options")) {
                JsonObject oo = idName(opt.getAsJsonObject());
                oo.addProperty("isDefault", opt.getAsJsonObject().get("isDefault").getAsBoolean());
                options.add(oo);
            }
            o.add("options", options);
            out.add(o);
        }
        return out;
    }

    String bikeName(JsonObject variant) {
        JsonObject model = models.get(num(variant, "modelId"));
        return str(model, "brandName") + " " + str(model, "name") + " " + str(variant, "name");
    }

    String cityName(long cityId) {
        for (JsonElement s : data.getAsJsonArray("states"))
            for (JsonElement c : s.getAsJsonObject().getAsJsonArray("cities"))
                if (num(c.getAsJsonObject(), "id") == cityId)
                    return str(c.getAsJsonObject(), "name");
        return "";
    }

    Insurance newInsurance(long uid) {
        Insurance r = new Insurance();
        r.id = nextId++;
        r.userId = uid;
        r.time = now();
        return r;
    }

    /**
     * The third-party price of a bike of this engine size, with or without PA cover as the data
     * file says.
     */
    long tpPrice(long cc) {
        String bracket = cc <= 75 ? "lessThan75" : cc <= 150 ? "lessThan150" : cc <= 350 ? "lessThan350" : "greaterThan350";
        boolean withPa = data.getAsJsonObject("insurance").get("tpWithPa").getAsBoolean();
        return num(data.getAsJsonObject("tpPrice"), bracket + (withPa ? "WithPa" : "WithoutPa"));
    }

    long premium(long idv, long cc) {
        return idv * num(data.getAsJsonObject("insurance"), "odPremiumPercent") / 100 + tpPrice(cc);
    }

    static boolean isBank(JsonObject u) {
        return str(u, "role").equalsIgnoreCase("bank");
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static Matcher match(String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static long num(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? (long) o.get(key).getAsDouble() : 0;
    }

    static JsonObject idName(JsonObject from) {
        JsonObject o = new JsonObject();
        o.addProperty("id", num(from, "id"));
        o.addProperty("name", str(from, "name"));
        return o;
    }

    static JsonObject parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static Reply json(JsonElement e) {
        return new Reply("application/json; charset=utf-8", new Gson().toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    static Reply text(String s) {
        return new Reply("text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        o.addProperty("errorCode", status);
        Reply r = json(o);
        r.status = status;
        return r;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&"))
                if (kv.indexOf('=') > 0)
                    q.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), StandardCharsets.UTF_8),
                            URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
        return q;
    }

    static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    /**
     * The bytes of the multipart part named "file", or null.
     */
    static byte[] filePart(String contentType, byte[] body) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!m.find())
            return null;
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd);
            if (next < 0)
                return null;
            String head = new String(body, pos, headEnd - pos, StandardCharsets.ISO_8859_1);
            if (head.contains("name=\"file\""))
                return Arrays.copyOfRange(body, headEnd + 4, next);
            pos = next + 2;
        }
        return null;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++)
                if (a[i + j] != b[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /**
     * A small plain-coloured JPEG for the seeded photos.
     */
    static byte[] jpeg(int rgb) {
        try {
            BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++)
                for (int y = 0; y < 32; y++)
                    image.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
