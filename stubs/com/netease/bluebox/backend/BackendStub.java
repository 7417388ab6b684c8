package com.netease.bluebox.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for the app's backend server (the host Api, ApiService and the data sources talk to),
 * which can't be had here. A small HTTP server on loopback (JDK com.sun.net.httpserver) with an
 * in-memory store, serving the endpoints the app's start calls, with Api.java's paths, methods and
 * parameters and the JSON keys of the app's models (Response, ListResponse, User, Game, ...).
 * Every answer is computed from what was put in the store or sent; the data a run starts with
 * (users, games, configs, documents, start pages, messages) is put in by the caller through the
 * add and put methods.
 *
 * The port is the system property "backend.port" (default 18080, the address the build writes
 * into the manifest's SERVER2). Errors answer with a non-2xx status and a Response body
 * {"ret_code": status, "message": text}, which the app's ErrorReporter reads; an unknown or missing
 * token gets 401, which makes ApiService ask for a new device token.
 */
public class BackendStub {

    public static final String PORT_PROPERTY = "backend.port";
    public static final int DEFAULT_PORT = 18080;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static BackendStub running;

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;

    // the store
    private final Map<Integer, ObjectNode> users = new LinkedHashMap<>();
    private final Map<Integer, ObjectNode> games = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<Integer, List<Integer>> favorites = new HashMap<>();
    private final Map<Integer, List<Integer>> reservations = new HashMap<>();
    private final Map<Integer, List<Integer>> downloads = new HashMap<>();
    private final Map<Integer, Set<Integer>> paidGames = new HashMap<>();
    private final Map<Integer, List<ObjectNode>> messages = new HashMap<>();
    private final List<ObjectNode> appConfigs = new ArrayList<>();
    private final Map<String, JsonNode> featureConfigs = new HashMap<>();
    private final List<ObjectNode> documents = new ArrayList<>();
    private final List<ObjectNode> startPages = new ArrayList<>();
    private int nextUserId = 1;
    private int nextGameId = 1;
    private int nextMessageId = 1;

    /** A token handed out: the device it was issued to and the user it acts for. */
    private static class Session {
        String token;
        String devid;
        int userId;
        long lastCheck;
    }

    /** A registered device: its ids, its guest user and the properties it reported. */
    private static class Device {
        String devid;
        String newDevid;
        int guestUserId;
        ObjectNode properties;
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Call {
        String method;
        Matcher path;
        Map<String, String> query = new HashMap<>();
        JsonNode body;
        Session session;

        String pathParam(int group) {
            return path.group(group);
        }

        String query(String name) {
            return query.get(name);
        }

        int queryInt(String name, int def) throws HttpError {
            String value = query.get(name);
            if (value == null || value.isEmpty()) {
                return def;
            }
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new HttpError(400, "bad " + name + ": " + value);
            }
        }
    }

    private interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final boolean needsToken;
        final Handler handler;

        Route(String method, String path, boolean needsToken, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.needsToken = needsToken;
            this.handler = handler;
        }
    }

    // ---- starting and stopping

    /**
     * Starts the stand-in on the port of the "backend.port" setting, once per process; later calls
     * return the running one.
     */
    public static synchronized BackendStub start() throws IOException {
        if (running == null) {
            BackendStub stub = new BackendStub();
            stub.listen(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
            running = stub;
        }
        return running;
    }

    public static synchronized BackendStub get() {
        return running;
    }

    public static synchronized void shutdown() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public BackendStub() {
        addRoutes();
    }

    public void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes the daemon flag of the thread starting the server: a daemon
        // one, so the stand-in never keeps the JVM alive.
        Thread starter = new Thread(server::start, "backend-stub-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    // ---- putting in the data a run starts with (keys as the app's models read them)

    /** Adds a user (User's JSON keys; "bind_username" and "login_type" are its login account). Returns its id. */
    public synchronized int addUser(Map<String, Object> fields) {
        ObjectNode user = mapper.valueToTree(fields);
        int id = user.path("id").asInt(0) > 0 ? user.get("id").asInt() : nextUserId;
        nextUserId = Math.max(nextUserId, id + 1);
        user.put("id", id);
        users.put(id, user);
        return id;
    }

    /** Adds a game (the keys GameDeserializer reads: id, name_cn, packs with package_name, ...). Returns its id. */
    public synchronized int addGame(Map<String, Object> fields) {
        ObjectNode game = mapper.valueToTree(fields);
        int id = game.path("id").asInt(0) > 0 ? game.get("id").asInt() : nextGameId;
        nextGameId = Math.max(nextGameId, id + 1);
        game.put("id", id);
        games.put(id, game);
        return id;
    }

    public synchronized void addFavorite(int userId, int gameId) {
        listOf(favorites, userId).add(gameId);
    }

    public synchronized void addReservation(int userId, int gameId) {
        listOf(reservations, userId).add(gameId);
    }

    /** Records a purchase; nothing is paid unless a caller records it. */
    public synchronized void addPaidGame(int userId, int gameId) {
        Set<Integer> set = paidGames.get(userId);
        if (set == null) {
            set = new LinkedHashSet<>();
            paidGames.put(userId, set);
        }
        set.add(gameId);
    }

    /** Adds a message for a user (GAMessage's keys: mtype "message"/"info"/"notify", title, content, read, created_at). */
    public synchronized int addMessage(int userId, Map<String, Object> fields) {
        ObjectNode message = mapper.valueToTree(fields);
        int id = nextMessageId++;
        message.put("id", id);
        if (!message.has("read")) {
            message.put("read", false);
        }
        if (!message.has("created_at")) {
            message.put("created_at", System.currentTimeMillis() / 1000);
        }
        List<ObjectNode> list = messages.get(userId);
        if (list == null) {
            list = new ArrayList<>();
            messages.put(userId, list);
        }
        list.add(message);
        return id;
    }

    /** Adds an app config entry (OnlineConfig: conf_type and its conf object). */
    public synchronized void addAppConfig(String confType, Map<String, Object> conf) {
        ObjectNode config = mapper.createObjectNode();
        config.put("conf_type", confType);
        config.set("conf", mapper.valueToTree(conf));
        appConfigs.add(config);
    }

    /** Sets the hot config of a key (the app asks for "function_switch" and "account"). */
    public synchronized void putFeatureConfig(String key, Map<String, Object> value) {
        featureConfigs.put(key, mapper.valueToTree(value));
    }

    /** Adds a document (NoticeItem's keys: position, sub_position, title, content, rank). */
    public synchronized void addDocument(Map<String, Object> fields) {
        documents.add((ObjectNode) mapper.valueToTree(fields));
    }

    /** Adds a start page (SplashAd's keys url, jump_url, duration) for a client id; the latest added is served. */
    public synchronized void addStartPage(String clientId, Map<String, Object> fields) {
        ObjectNode page = mapper.valueToTree(fields);
        page.put("client_id", clientId);
        startPages.add(page);
    }

    /** The user a token acts for, or -1 for an unknown token. */
    public synchronized int userOfToken(String token) {
        Session session = sessions.get(token);
        return session == null ? -1 : session.userId;
    }

    /** The game ids a user has added to their downloads, oldest first. */
    public synchronized List<Integer> getDownloads(int userId) {
        return new ArrayList<>(listOf(downloads, userId));
    }

    // ---- the endpoints

    private void addRoutes() {
        route("POST", "/api/v2/registeration", false, this::register);
        route("POST", "/api/v2/devices", true, this::postDevices);
        route("POST", "/api/v2/login", true, this::login);
        route("GET", "/api/v2/users/mine", true, call -> user(call.session.userId));
        route("GET", "/api/v2/app_confs", true, call -> list(appConfigs, 0, appConfigs.size()));
        route("GET", "/api/v2/hot_config", true, this::hotConfig);
        route("GET", "/api/v2/introductions", true, this::introductions);
        route("GET", "/api/v2/client-check", true, this::clientCheck);
        route("GET", "/api/v2/startpage/latest", true, this::startPage);
        route("GET", "/api/v2/users/mine/favorites", true, call -> gamePage(favorites, call));
        route("GET", "/api/v2/users/mine/reservations", true, call -> gamePage(reservations, call));
        route("GET", "/api/v2/users/mine/downloads", true, call -> gamePage(downloads, call));
        route("POST", "/api/v2/users/mine/downloads", true, this::addDownload);
        route("POST", "/api/v2/users/mine/update", true, this::myUpdateGames);
        route("GET", "/api/v2/messages", true, this::messageList);
        route("GET", "/pay/paid_download", true, this::paidGames);
        // search, image: keyword search of users, games and groups with its suggestions, hot games,
        // the @ list (the users one follows), game roles, a user's album
        route("GET", "/api/v2/search", true, this::search);
        route("GET", "/api/v2/search/suggest", true, this::searchSuggest);
        route("GET", "/api/v2/games/hot", true, this::hotGames);
        route("GET", "/api/v2/users/mine/at_list", true, call -> atList(call.session.userId));
        route("GET", "/api/v2/box/roles", true, this::queryRoles);
        route("GET", "/api/v2/users/(\\d+)/album", true, call -> album(Integer.parseInt(call.pathParam(1))));
        route("POST", "/api/v2/users/mine/album", true, this::addAlbumImage);
        route("DELETE", "/api/v2/users/mine/album/(\\d+)", true, this::deleteAlbumImage);
        route("POST", "/api/v2/reports", true, this::report);
    }

    private void route(String method, String path, boolean needsToken, Handler handler) {
        routes.add(new Route(method, path, needsToken, handler));
    }

    private ObjectNode register(Call call) throws HttpError {
        JsonNode body = call.body;
        String androidId = body == null ? "" : body.path("Android_id").asText("");
        String devid = androidId.isEmpty() ? UUID.randomUUID().toString() : androidId;
        Device device = devices.get(devid);
        if (device == null) {
            device = new Device();
            device.devid = devid;
            device.newDevid = UUID.randomUUID().toString().replace("-", "");
            // The device's guest user: a valid id and no bound account.
            Map<String, Object> guest = new HashMap<>();
            guest.put("login_type", 0);
            device.guestUserId = addUser(guest);
            devices.put(devid, device);
        }
        device.properties = body != null && body.isObject() ? (ObjectNode) body : mapper.createObjectNode();
        Session session = newSession(device.devid, device.guestUserId);
        return tokenAnswer(session);
    }

    private ObjectNode postDevices(Call call) {
        Device device = devices.get(call.session.devid);
        if (device != null && call.body != null && call.body.isObject()) {
            device.properties.setAll((ObjectNode) call.body);
        }
        return tokenAnswer(call.session);
    }

    private ObjectNode login(Call call) throws HttpError {
        String ursId = text(call.body, "urs_id");
        String ursToken = text(call.body, "urs_token");
        if (ursId.isEmpty() || ursToken.isEmpty()) {
            throw new HttpError(400, "urs_id and urs_token are required");
        }
        int loginType = call.body.path("login_type").asInt(0);
        Integer userId = null;
        for (ObjectNode user : users.values()) {
            if (ursId.equals(user.path("bind_username").asText(null))) {
                userId = user.get("id").asInt();
                break;
            }
        }
        if (userId == null) {
            // First login of an account: its user record is made from the account sent.
            Map<String, Object> fields = new HashMap<>();
            fields.put("bind_username", ursId);
            fields.put("login_type", loginType);
            fields.put("nickname", ursId);
            userId = addUser(fields);
        }
        Session session = newSession(call.session.devid, userId);
        ObjectNode answer = mapper.createObjectNode();
        answer.put("ret_code", 0);
        answer.put("message", "");
        answer.set("user", users.get(userId));
        answer.put("token", session.token);
        return answer;
    }

    private ObjectNode user(int id) throws HttpError {
        ObjectNode user = users.get(id);
        if (user == null) {
            throw new HttpError(404, "no user " + id);
        }
        return user;
    }

    private JsonNode hotConfig(Call call) throws HttpError {
        String key = call.query("key");
        if (key == null || key.isEmpty()) {
            throw new HttpError(400, "key is required");
        }
        JsonNode value = featureConfigs.get(key);
        if (value == null) {
            throw new HttpError(404, "no config " + key);
        }
        // Api.getFeatureConfig reads the answer as a String, which the app then parses as JSON.
        return mapper.getNodeFactory().textNode(value.toString());
    }

    private ObjectNode introductions(Call call) {
        String position = call.query("position");
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode document : documents) {
            if (position == null || position.equals(document.path("position").asText(null))) {
                found.add(document);
            }
        }
        Collections.sort(found, (a, b) -> Integer.compare(a.path("rank").asInt(0), b.path("rank").asInt(0)));
        return list(found, 0, found.size());
    }

    private ObjectNode clientCheck(Call call) {
        call.session.lastCheck = System.currentTimeMillis();
        return okAnswer();
    }

    private ObjectNode startPage(Call call) throws HttpError {
        String clientId = call.query("client_id");
        for (int i = startPages.size() - 1; i >= 0; i--) {
            ObjectNode page = startPages.get(i);
            if (page.path("client_id").asText("").equals(clientId)) {
                return page;
            }
        }
        throw new HttpError(404, "no start page");
    }

    private ObjectNode gamePage(Map<Integer, List<Integer>> byUser, Call call) throws HttpError {
        int limit = call.queryInt("limit", 20);
        int offset = call.queryInt("offset", 0);
        List<ObjectNode> found = new ArrayList<>();
        for (Integer gid : listOf(byUser, call.session.userId)) {
            ObjectNode game = games.get(gid);
            if (game != null) {
                found.add(game);
            }
        }
        return list(found, offset, limit);
    }

    private ObjectNode addDownload(Call call) throws HttpError {
        JsonNode gidNode = call.body == null ? null : call.body.get("gid");
        if (gidNode == null || !gidNode.canConvertToInt()) {
            throw new HttpError(400, "gid is required");
        }
        ObjectNode game = games.get(gidNode.asInt());
        if (game == null) {
            throw new HttpError(404, "no game " + gidNode.asInt());
        }
        JsonNode pidNode = call.body.get("pid");
        if (pidNode != null && game.has("packs")) {
            boolean found = false;
            for (JsonNode pack : game.get("packs")) {
                found |= pack.path("id").asInt() == pidNode.asInt();
            }
            if (!found) {
                throw new HttpError(400, "no pack " + pidNode.asInt() + " in game " + gidNode.asInt());
            }
        }
        List<Integer> mine = listOf(downloads, call.session.userId);
        if (!mine.contains(gidNode.asInt())) {
            mine.add(gidNode.asInt());
        }
        game.put("download_count", game.path("download_count").asInt(0) + 1);
        return okAnswer();
    }

    private ObjectNode myUpdateGames(Call call) throws HttpError {
        JsonNode apps = call.body == null ? null : call.body.get("apps");
        if (apps == null || !apps.isArray()) {
            throw new HttpError(400, "apps is required");
        }
        Set<String> packages = new LinkedHashSet<>();
        for (JsonNode app : apps) {
            packages.add(app.path("p").asText(""));
        }
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode game : games.values()) {
            for (JsonNode pack : game.path("packs")) {
                if (packages.contains(pack.path("package_name").asText(null))) {
                    found.add(game);
                    break;
                }
            }
        }
        return list(found, 0, found.size());
    }

    private ObjectNode messageList(Call call) throws HttpError {
        String type = call.query("mtype");
        int offset = call.queryInt("offset", 0);
        int limit = call.queryInt("limit", 20);
        List<ObjectNode> mine = new ArrayList<>(messages.containsKey(call.session.userId)
                ? messages.get(call.session.userId) : Collections.<ObjectNode>emptyList());
        Collections.sort(mine, (a, b) -> {
            int byTime = Long.compare(b.path("created_at").asLong(), a.path("created_at").asLong());
            return byTime != 0 ? byTime : Integer.compare(b.path("id").asInt(), a.path("id").asInt());
        });
        List<ObjectNode> found = new ArrayList<>();
        int unread = 0;
        Map<String, Integer> unreadByType = new HashMap<>();
        for (ObjectNode message : mine) {
            String mtype = message.path("mtype").asText("");
            boolean isUnread = !message.path("read").asBoolean(false);
            if (isUnread) {
                unreadByType.put(mtype, unreadByType.containsKey(mtype) ? unreadByType.get(mtype) + 1 : 1);
            }
            if (type == null || "all".equals(type) || type.equals(mtype)) {
                found.add(message);
                if (isUnread) {
                    unread++;
                }
            }
        }
        ObjectNode answer = list(found, offset, limit);
        ObjectNode meta = (ObjectNode) answer.get("meta");
        meta.put("unread", unread);
        for (String kind : new String[]{"info", "notify", "message"}) {
            meta.putObject(kind).put("nread", unreadByType.containsKey(kind) ? unreadByType.get(kind) : 0);
        }
        return answer;
    }

    private ObjectNode paidGames(Call call) {
        ObjectNode answer = okAnswer();
        ArrayNode ids = answer.putArray("paid_gids");
        Set<Integer> paid = paidGames.get(call.session.userId);
        if (paid != null) {
            for (Integer gid : paid) {
                ids.add(gid);
            }
        }
        return answer;
    }

    // ---- answers

    /** A ListResponse page: data, and meta with total and next (null on the last page). */
    private ObjectNode list(List<ObjectNode> items, int offset, int limit) {
        ObjectNode answer = mapper.createObjectNode();
        ArrayNode data = answer.putArray("data");
        int from = Math.max(0, Math.min(offset, items.size()));
        int to = limit <= 0 ? items.size() : Math.min(items.size(), from + limit);
        for (int i = from; i < to; i++) {
            data.add(items.get(i));
        }
        ObjectNode meta = answer.putObject("meta");
        meta.put("total", items.size());
        if (to < items.size()) {
            ObjectNode next = meta.putObject("next");
            next.put("limit", limit);
            next.put("offset", to);
        } else {
            meta.putNull("next");
        }
        return answer;
    }

    private ObjectNode okAnswer() {
        ObjectNode answer = mapper.createObjectNode();
        answer.put("ret_code", 0);
        answer.put("message", "");
        return answer;
    }

    private ObjectNode tokenAnswer(Session session) {
        ObjectNode answer = mapper.createObjectNode();
        Device device = devices.get(session.devid);
        answer.put("token", session.token);
        answer.put("devid", session.devid);
        answer.put("new_devid", device == null ? "" : device.newDevid);
        answer.putArray("mgroup_ids");
        return answer;
    }

    private Session newSession(String devid, int userId) {
        Session session = new Session();
        session.token = UUID.randomUUID().toString().replace("-", "");
        session.devid = devid;
        session.userId = userId;
        sessions.put(session.token, session);
        return session;
    }

    private static List<Integer> listOf(Map<Integer, List<Integer>> byUser, int userId) {
        List<Integer> list = byUser.get(userId);
        if (list == null) {
            list = new ArrayList<>();
            byUser.put(userId, list);
        }
        return list;
    }

    private static String text(JsonNode node, String field) {
        return node == null ? "" : node.path(field).asText("");
    }

    // ---- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            answer = dispatch(exchange);
        } catch (HttpError e) {
            status = e.status;
            ObjectNode error = mapper.createObjectNode();
            error.put("ret_code", e.status);
            error.put("message", e.getMessage());
            answer = error;
        } catch (Exception e) {
            status = 500;
            ObjectNode error = mapper.createObjectNode();
            error.put("ret_code", 500);
            error.put("message", String.valueOf(e));
            answer = error;
        }
        byte[] bytes = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Object dispatch(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Route route = null;
        Matcher matcher = null;
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.path.matcher(path);
            if (m.matches()) {
                pathKnown = true;
                if (r.method.equals(method)) {
                    route = r;
                    matcher = m;
                    break;
                }
            }
        }
        if (route == null) {
            throw new HttpError(pathKnown ? 405 : 404, method + " " + path + " is not served");
        }
        Call call = new Call();
        call.method = method;
        call.path = matcher;
        call.query = parseQuery(exchange.getRequestURI().getRawQuery());
        call.body = readBody(exchange);
        synchronized (this) {
            if (route.needsToken) {
                call.session = sessions.get(tokenOf(exchange));
                if (call.session == null) {
                    throw new HttpError(401, "invalid token");
                }
            }
            return route.handler.handle(call);
        }
    }

    /** The token field of the X-Ypw-Token header: Base64 of RequestHeaderToken's JSON. */
    private String tokenOf(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("X-Ypw-Token");
        if (header == null) {
            return "";
        }
        try {
            JsonNode token = mapper.readTree(new String(Base64.getDecoder().decode(header), UTF8));
            return token.path("token").asText("");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The JSON body; a JSON object must carry ApiService's signature: "signature" is the SHA-1 hex
     * of its other field names, sorted, each followed by "|", then the "timestamp" value.
     */
    private JsonNode readBody(HttpExchange exchange) throws IOException, HttpError {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        if (buffer.size() == 0) {
            return null;
        }
        JsonNode body;
        try {
            body = mapper.readTree(buffer.toByteArray());
        } catch (IOException e) {
            throw new HttpError(400, "body is not JSON");
        }
        if (body != null && body.isObject()) {
            List<String> names = new ArrayList<>();
            Iterator<String> i = body.fieldNames();
            while (i.hasNext()) {
                String name = i.next();
                if (!"timestamp".equals(name) && !"signature".equals(name)) {
                    names.add(name);
                }
            }
            Collections.sort(names);
            StringBuilder signed = new StringBuilder();
            for (String name : names) {
                signed.append(name).append('|');
            }
            signed.append(body.path("timestamp").asText(""));
            if (!body.has("signature") || !sha1Hex(signed.toString()).equals(body.get("signature").asText())) {
                throw new HttpError(400, "bad signature");
            }
        }
        return body;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                query.put(name, value);
            }
        }
        return query;
    }

    private static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(UTF8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- search, image: groups found by search (ForumInfo's keys), who follows whom (the @ list),
    // game roles (GameRole's keys, "role_name" and "role_id" matched by keyword), album pictures
    // (ImageFile's keys) by user.

    private final Map<Integer, ObjectNode> searchGroups = new LinkedHashMap<>();
    private final Map<Integer, List<Integer>> follows = new HashMap<>();
    private final List<ObjectNode> roles = new ArrayList<>();
    private final Map<Integer, List<ObjectNode>> albums = new HashMap<>();
    private final List<ObjectNode> reports = new ArrayList<>();
    private int nextSearchGroupId = 1;
    private int nextAlbumImageId = 1;

    /** Adds a group that search finds by its "name". Returns its id. */
    public synchronized int addSearchGroup(Map<String, Object> fields) {
        ObjectNode group = mapper.valueToTree(fields);
        int id = nextSearchGroupId++;
        group.put("id", id);
        searchGroups.put(id, group);
        return id;
    }

    public synchronized void addFollow(int userId, int followedId) {
        listOf(follows, userId).add(followedId);
    }

    /** Adds a game role (GameRole's keys). */
    public synchronized void addRole(Map<String, Object> fields) {
        roles.add((ObjectNode) mapper.valueToTree(fields));
    }

    /** Adds a picture (ImageFile's keys url, width, height) to a user's album. Returns its id. */
    public synchronized int addAlbumImage(int userId, Map<String, Object> fields) {
        ObjectNode image = mapper.valueToTree(fields);
        image.put("id", nextAlbumImageId++);
        albumOf(userId).add(image);
        return image.get("id").asInt();
    }

    /** A user's album pictures, oldest first. */
    public synchronized List<ObjectNode> getAlbum(int userId) {
        return new ArrayList<>(albumOf(userId));
    }

    /** The reports sent (RequestReportInfo's keys type, gid, desc, and "uid": the sender), oldest first. */
    public synchronized List<ObjectNode> getReports() {
        return new ArrayList<>(reports);
    }

    private ObjectNode report(Call call) throws HttpError {
        if (call.body == null || text(call.body, "type").isEmpty()) {
            throw new HttpError(400, "type is required");
        }
        ObjectNode report = ((ObjectNode) call.body).deepCopy();
        report.remove("timestamp");
        report.remove("signature");
        report.put("uid", call.session.userId);
        reports.add(report);
        return okAnswer();
    }

    private static boolean matches(JsonNode item, String keyword, String... fields) {
        for (String field : fields) {
            if (item.path(field).asText("").toLowerCase().contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private List<ObjectNode> found(Iterable<ObjectNode> items, String keyword, String... fields) {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode item : items) {
            if (matches(item, keyword, fields)) {
                found.add(item);
            }
        }
        return found;
    }

    /** SearchResult: stype 1 games, 2 users, 5 groups, by part of the name; paged like a list. */
    private ObjectNode search(Call call) throws HttpError {
        String query = call.query("query");
        if (query == null || query.trim().isEmpty()) {
            throw new HttpError(400, "query is required");
        }
        int stype = call.queryInt("stype", 1);
        String key = stype == 1 ? "games" : stype == 2 ? "users" : stype == 5 ? "groups" : null;
        if (key == null) {
            throw new HttpError(400, "bad stype " + stype);
        }
        List<ObjectNode> found = stype == 1 ? found(games.values(), query, "name_cn", "name")
                : stype == 2 ? found(users.values(), query, "nickname") : found(searchGroups.values(), query, "name");
        ObjectNode answer = list(found, call.queryInt("offset", 0), call.queryInt("limit", 10));
        answer.set(key, answer.remove("data"));
        answer.put("found", !found.isEmpty());
        return answer;
    }

    /** SearchResult2: the names of the matches as terms, under the stype's key. */
    private ObjectNode searchSuggest(Call call) throws HttpError {
        ObjectNode answer = search(call);
        for (String key : new String[]{"games", "users", "groups"}) {
            if (answer.has(key)) {
                ArrayNode terms = mapper.createArrayNode();
                for (JsonNode item : answer.get(key)) {
                    terms.addObject().put("term", item.path(key.equals("users") ? "nickname"
                            : item.has("name_cn") ? "name_cn" : "name").asText());
                }
                answer.set(key, terms);
            }
        }
        return answer;
    }

    /** Games by download count, most first. */
    private ObjectNode hotGames(Call call) throws HttpError {
        List<ObjectNode> sorted = new ArrayList<>(games.values());
        Collections.sort(sorted, (a, b) -> Integer.compare(b.path("download_count").asInt(0), a.path("download_count").asInt(0)));
        return list(sorted, call.queryInt("offset", 0), call.queryInt("limit", 20));
    }

    private ObjectNode atList(int userId) {
        List<ObjectNode> found = new ArrayList<>();
        for (Integer id : listOf(follows, userId)) {
            if (users.containsKey(id)) {
                found.add(users.get(id));
            }
        }
        return list(found, 0, found.size());
    }

    /** The roles whose name or id holds the keyword (a ResponseList). */
    private ObjectNode queryRoles(Call call) throws HttpError {
        String keyword = call.query("keyword");
        if (keyword == null || keyword.trim().isEmpty()) {
            throw new HttpError(400, "keyword is required");
        }
        List<ObjectNode> found = found(roles, keyword, "role_name", "role_id");
        return list(found, 0, found.size());
    }

    private List<ObjectNode> albumOf(int userId) {
        List<ObjectNode> album = albums.get(userId);
        if (album == null) {
            album = new ArrayList<>();
            albums.put(userId, album);
        }
        return album;
    }

    private ObjectNode album(int userId) throws HttpError {
        user(userId);
        List<ObjectNode> album = albumOf(userId);
        return list(album, 0, album.size());
    }

    /** Stores the picture sent (its "url" is required) in the sender's album and answers it with its id. */
    private ObjectNode addAlbumImage(Call call) throws HttpError {
        if (call.body == null || text(call.body, "url").isEmpty()) {
            throw new HttpError(400, "url is required");
        }
        ObjectNode image = ((ObjectNode) call.body).deepCopy();
        image.remove("timestamp");
        image.remove("signature");
        image.put("id", nextAlbumImageId++);
        albumOf(call.session.userId).add(image);
        return image;
    }

    private ObjectNode deleteAlbumImage(Call call) throws HttpError {
        int id = Integer.parseInt(call.pathParam(1));
        for (Iterator<ObjectNode> i = albumOf(call.session.userId).iterator(); i.hasNext(); ) {
            if (i.next().path("id").asInt() == id) {
                i.remove();
                return okAnswer();
            }
        }
        throw new HttpError(404, "no album image " + id);
    }
}
