package com.netease.bluebox.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
 *
 * It also stands in for the file host pictures are uploaded to (FilePickerUploader), with a SOCKS5
 * entry that carries connections to that host's name here (see "upload" at the end). As the real
 * backend tells the IM server, it tells the IM SDK stand-in its users' IM profiles and their blocks
 * (see "chat" at the end).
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
        String range;
        HttpExchange exchange;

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
        boolean raw;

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
        user.put("accid", "im" + id);
        user.put("im_token", UUID.randomUUID().toString().replace("-", ""));
        users.put(id, user);
        imProfile(user);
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
        // account/pay: pay info of a game, the user's orders of it, pay state, pay password and token, buying with the balance
        route("GET", "/pay/paid_download/(\\d+)", true, this::gamePayOrder);
        route("GET", "/api/v2/games/(\\d+)/paid_download", true, this::gamePaidInfo);
        route("GET", "/pay/state", true, this::payState);
        route("POST", "/pay/token", true, this::payToken);
        route("POST", "/pay/reset_password", true, this::resetPayPassword);
        route("POST", "/pay/pay_download", true, this::payDownload);
        // thread, comment: posts, their life and related posts, comment lists, replies, likes
        route("GET", "/api/v2/thread/group_info", true, this::threadGroupInfo);
        route("GET", "/api/v2/thread/(\\d+)", true, call -> threadAnswer(threadOf(call), call.session.userId));
        route("POST", "/api/v2/thread/(\\d+)", true, call -> createThread(call, -1));
        route("PATCH", "/api/v2/thread/(\\d+)", true, this::updateThread);
        route("DELETE", "/api/v2/thread/(\\d+)", true, this::deleteThread);
        route("GET", "/api/v2/thread/(\\d+)/edit", true, this::threadEditInfo);
        route("GET", "/api/v2/thread/(\\d+)/life", true, call -> threadLife(threadOf(call)));
        route("POST", "/api/v2/thread/(\\d+)/life", true, this::addThreadLife);
        route("POST", "/api/v2/thread/(\\d+)/top", true, call -> topThread(call, true));
        route("DELETE", "/api/v2/thread/(\\d+)/top", true, call -> topThread(call, false));
        route("GET", "/api/v2/thread/(\\d+)/relatives", true, this::threadRelatives);
        route("POST", "/api/v2/groups/(\\d+)/thread_list", true, call -> createThread(call, Integer.parseInt(call.pathParam(1))));
        route("GET", "/api/v2/(thread|games|collections)/(\\d+)/comments", true, this::commentPage);
        route("GET", "/api/v2/(thread|games|collections)/(\\d+)/hot_comments", true, this::hotComments);
        route("POST", "/api/v2/(thread|games|collections)/(\\d+)/comments", true, this::createComment);
        route("GET", "/api/v2/comments/(\\d+)", true, call -> commentAnswer(commentOf(call), call.session.userId, true));
        route("DELETE", "/api/v2/comments/(\\d+)", true, this::deleteComment);
        route("GET", "/api/v2/comments/(\\d+)/replies", true, this::replyPage);
        route("POST", "/api/v2/comments/(\\d+)/replies", true, this::createReply);
        route("POST", "/api/v2/comments/(\\d+)/likes", true, this::likeComment);
        route("POST", "/api/v2/comments/(\\d+)/reports", true, this::reportComment);
        // download: files (by name), a game's detail, the paid-download url
        route("GET", "/files/(.+)", false, this::file);
        route("GET", "/api/v2/games/(\\d+)", true, this::gameDetail);
        route("GET", "/pay/paid_download_url", true, this::paidDownloadUrl);
        route("GET", "/api/v2/releases/latest", true, this::latestRelease);
        route("POST", "/api/v2/users/mine/apps", true, this::myApps);
        // score and profile: game servers, a role's overall record and battles; the user's edits and tasks
        route("GET", "/api/v2/box/wilder/server_list", true, this::scoreServers);
        route("GET", "/api/v2/box/wilder/achievements", true, this::overallScore);
        route("GET", "/api/v2/box/wilder/combat_list", true, this::battleList);
        route("PATCH", "/api/v2/users/mine", true, this::updateMyUser);
        route("GET", "/api/v2/users/mine/tasks", true, call -> list(listOf(tasks, call.session.userId), 0, 0));
        route("PATCH", "/api/v2/users/mine/tasks", true, this::updateMyTask);
        route("POST", "/api/v2/logout", true, this::logout);
        route("GET", "/api/v2/users/mine/posts", true, call -> userPosts(call.session.userId, call));
        route("GET", "/api/v2/users/(\\d+)/posts", true, call -> userPosts(Integer.parseInt(call.pathParam(1)), call));
        route("GET", "/api/v2/users/(\\d+)/comments", true, call -> userComments(Integer.parseInt(call.pathParam(1)), call));
        // misc (promotions, danmaku, trace upload): answers from the store below
        route("GET", "/api/v2/promotions", true, this::promotions);
        route("GET", "/api/v2/danmaku/(\\d+)", true, this::danmaku);
        route("POST", "/log/list/v2", true, this::traceUpload);
        // team: teams (groups), their members, applications and feeds
        route("GET", "/api/v2/users/mine/groups", true, this::myTeams);
        route("DELETE", "/api/v2/users/mine/groups", true, this::quitTeam);
        route("GET", "/api/v2/groups/hot_list", true, this::hotTeams);
        route("GET", "/api/v2/groups/official-maintained", true, this::officialTeams);
        route("GET", "/api/v2/groups/check-exists", true, this::checkTeamName);
        route("POST", "/api/v2/groups/0", true, this::createTeam);
        route("GET", "/api/v2/groups/(\\d+)", true, call -> teamFor(team(call), call.session.userId));
        route("PATCH", "/api/v2/groups/(\\d+)", true, this::modifyTeam);
        route("GET", "/api/v2/groups/(\\d+)/settings", true, this::teamSetting);
        route("GET", "/api/v2/groups/(\\d+)/thread_list", true, this::teamFeeds);
        route("GET", "/api/v2/groups/(\\d+)/members", true, this::teamMembers);
        route("POST", "/api/v2/groups/(\\d+)/members", true, call -> setMemberType(call, 1));
        route("PATCH", "/api/v2/groups/(\\d+)/members", true, call -> setMemberType(call, 0));
        route("DELETE", "/api/v2/groups/(\\d+)/members", true, call -> setMemberType(call, -2));
        route("GET", "/api/v2/groups/(\\d+)/applies", true, this::teamApplies);
        route("PATCH", "/api/v2/groups/(\\d+)/applies", true, this::dealApply);
        route("POST", "/api/v2/groups/(\\d+)/applies", true, this::applyTeam);
        // info tab: the news list, the stored posts newest first
        route("GET", "/api/v2/box/wilder/news", true, this::newsPage);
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
        // roles: the account's bound game roles (from the roles addRole stored), the current one first
        route("GET", "/api/v2/users/mine/box/roles", true, call -> list(listOf(boundRoles, call.session.userId), 0, 0));
        route("POST", "/api/v2/users/mine/box/roles", true, this::bindRole);
        route("POST", "/api/v2/users/mine/box/roles/current", true, this::switchRole);
        route("DELETE", "/api/v2/users/mine/box/roles", true, this::unbindRole);
        // upload: upload tokens; the file host's upload (its own address, reached through the SOCKS entry)
        route("GET", "/api/v2/fp_tokens", true, this::fpToken);
        rawRoute("POST", "/([^/]+)/file/new/", this::newUpload);
        // chat: blocking and unblocking a user
        route("POST", "/api/v2/users/mine/blocks", true, call -> block(call, true));
        route("DELETE", "/api/v2/users/mine/blocks", true, call -> block(call, false));
        // other user: another user's profile, their main role and a role's overall score
        route("GET", "/api/v2/users/(\\d+)", true, call -> user(Integer.parseInt(call.pathParam(1))));
        route("GET", "/api/v2/users/(\\d+)/main_roles", true, this::mainRoles);
        route("GET", "/api/v2/box/roles/score", true, this::roleScore);
        // thread config: the lives a new post may start with (CycleInfo), the first one given unless another is picked
        route("GET", "/api/v2/thread/confs", true, call -> {
            ObjectNode config = okAnswer();
            config.putArray("lifespan").add(LIFE_PER_ADD).add(3 * LIFE_PER_ADD);
            config.put("turning_point", 0);
            return config;
        });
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
        String account = ursAccount(ursId, ursToken);
        Integer userId = null;
        for (ObjectNode user : users.values()) {
            if (account.equals(user.path("bind_username").asText(null))) {
                userId = user.get("id").asInt();
                break;
            }
        }
        if (userId == null) {
            // First login of an account: its user record is made from the account sent.
            Map<String, Object> fields = new HashMap<>();
            fields.put("bind_username", account);
            fields.put("login_type", loginType);
            fields.put("nickname", account);
            userId = addUser(fields);
        }
        Session session = newSession(call.session.devid, userId);
        ObjectNode answer = mapper.createObjectNode();
        // The app takes ret_code 200 as a signed-in answer (BaseAccountFragment.requestLogin).
        answer.put("ret_code", 200);
        answer.put("message", "");
        answer.set("user", users.get(userId));
        answer.put("token", session.token);
        return answer;
    }

    private ObjectNode user(int id) throws HttpError {
        return found(users, id, "user");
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
        ObjectNode game = found(games, gidNode.asInt(), "game");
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

    /** The list kept under a key (a user, a team, ...), made empty on first use. */
    private static <T> List<T> listOf(Map<Integer, List<T>> byKey, int key) {
        List<T> list = byKey.get(key);
        if (list == null) {
            list = new ArrayList<>();
            byKey.put(key, list);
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
            if (answer instanceof FileAnswer) {
                sendFile(exchange, (FileAnswer) answer);
                return;
            }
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
        call.exchange = exchange;
        call.body = route.raw ? null : readBody(exchange);
        call.range = exchange.getRequestHeaders().getFirst("Range");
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

    // ---- account/pay: pay info of games, balances, pay passwords and tokens, orders

    private final Map<Integer, ObjectNode> paidInfos = new HashMap<>();
    private final Map<Integer, Integer> balances = new HashMap<>();
    private final Map<Integer, String> payPasswords = new HashMap<>();
    private final Map<String, Integer> payTokens = new HashMap<>();
    private final Map<Integer, Map<Integer, Integer>> orderCounts = new HashMap<>();

    /** Puts a game on sale (PurchaseResponse's data keys: price, original_price, quota, stock; type 1 is payable). */
    public synchronized void putPaidInfo(int gameId, Map<String, Object> fields) {
        ObjectNode info = mapper.valueToTree(fields);
        info.put("gid", gameId);
        paidInfos.put(gameId, info);
    }

    /** Sets a user's balance and pay password (the pay_password value the app sends; null for none). */
    public synchronized void putPayAccount(int userId, int balance, String payPassword) {
        balances.put(userId, balance);
        if (payPassword == null) {
            payPasswords.remove(userId);
        } else {
            payPasswords.put(userId, payPassword);
        }
    }

    public synchronized int getBalance(int userId) {
        return balances.containsKey(userId) ? balances.get(userId) : 0;
    }

    public synchronized boolean hasPaid(int userId, int gameId) {
        return paidGames.containsKey(userId) && paidGames.get(userId).contains(gameId);
    }

    /** The account a sign-in token was issued for ("urs:<account>" from the sign-in stand-in), else the id sent. */
    private static String ursAccount(String ursId, String ursToken) {
        return ursToken.startsWith("urs:") ? ursToken.substring(4) : ursId;
    }

    private int ordered(int userId, int gameId) {
        Map<Integer, Integer> counts = orderCounts.get(userId);
        int count = counts != null && counts.containsKey(gameId) ? counts.get(gameId) : 0;
        return count == 0 && hasPaid(userId, gameId) ? 1 : count;
    }

    private ObjectNode gamePayOrder(Call call) {
        ObjectNode answer = okAnswer();
        answer.put("total_num", ordered(call.session.userId, Integer.parseInt(call.pathParam(1))));
        return answer;
    }

    private ObjectNode gamePaidInfo(Call call) throws HttpError {
        ObjectNode info = paidInfos.get(Integer.parseInt(call.pathParam(1)));
        if (info == null) {
            throw new HttpError(404, "game " + call.pathParam(1) + " is not on sale");
        }
        ObjectNode answer = okAnswer();
        answer.set("data", info);
        return answer;
    }

    private ObjectNode payState(Call call) {
        ObjectNode answer = mapper.createObjectNode();
        answer.put("state", 2);
        answer.put("has_pay_pswd", payPasswords.containsKey(call.session.userId));
        answer.putObject("data").put("total_yo_num", getBalance(call.session.userId));
        return answer;
    }

    private ObjectNode payTokenAnswer(int userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        payTokens.put(token, userId);
        ObjectNode answer = okAnswer();
        answer.put("pay_token", token);
        return answer;
    }

    private ObjectNode payToken(Call call) throws HttpError {
        String stored = payPasswords.get(call.session.userId);
        if (stored == null) {
            throw new HttpError(403, "no pay password set");
        }
        if (!stored.equals(text(call.body, "pay_password"))) {
            throw new HttpError(403, "wrong pay password");
        }
        return payTokenAnswer(call.session.userId);
    }

    private ObjectNode resetPayPassword(Call call) throws HttpError {
        String password = text(call.body, "new_pay_password");
        if (password.isEmpty()) {
            throw new HttpError(400, "new_pay_password is required");
        }
        String account = ursAccount(text(call.body, "urs_id"), text(call.body, "urs_token"));
        if (!account.equals(user(call.session.userId).path("bind_username").asText(""))) {
            throw new HttpError(403, "the sign-in token is not this user's");
        }
        payPasswords.put(call.session.userId, password);
        return payTokenAnswer(call.session.userId);
    }

    private ObjectNode payDownload(Call call) throws HttpError {
        int userId = call.session.userId;
        Integer tokenUser = payTokens.get(text(call.body, "pay_token"));
        if (tokenUser == null || tokenUser != userId) {
            throw new HttpError(403, "invalid pay token");
        }
        int gid = call.body.path("gid").asInt();
        int num = call.body.path("num").asInt(1);
        ObjectNode info = paidInfos.get(gid);
        if (info == null) {
            throw new HttpError(404, "game " + gid + " is not on sale");
        }
        int available = Math.min(info.path("quota").asInt() - ordered(userId, gid), info.path("stock").asInt());
        if (num < 1 || num > available) {
            throw new HttpError(403, "only " + Math.max(0, available) + " left to buy");
        }
        int cost = info.path("price").asInt() * num;
        if (cost > getBalance(userId)) {
            throw new HttpError(403, "balance not enough");
        }
        balances.put(userId, getBalance(userId) - cost);
        info.put("stock", info.path("stock").asInt() - num);
        Map<Integer, Integer> counts = orderCounts.get(userId);
        if (counts == null) {
            counts = new HashMap<>();
            orderCounts.put(userId, counts);
        }
        counts.put(gid, ordered(userId, gid) + num);
        addPaidGame(userId, gid);
        return okAnswer();
    }
    // ---- thread, comment: posts (ThreadInfo's keys), the groups they are posted in (ForumInfo's
    // keys, with the "owner" and "admins" uid lists GroupInfo reads), each post's life and the
    // users who added to it, comments and replies (the keys CommentInfoDeserializer reads).

    /** Flags bits of a post's permission and a group's rights, as the app tests them (unnamed.Flags). */
    private static final int MAY_VIEW = 256, MAY_COMMENT = 4 | 32 | 64 | 128, MAY_DELETE_OTHERS = 8,
            MAY_EDIT = 1024, MAY_DELETE = 2048, MAY_TOP = 262144;
    /** Seconds of life one addition gives a post. */
    public static final int LIFE_PER_ADD = 3600;
    /** The most liked comments (with at least one like) shown as a target's hot comments. */
    public static final int HOT_COMMENTS = 3;

    private final Map<Integer, ObjectNode> threads = new LinkedHashMap<>();
    private final Map<Integer, ObjectNode> threadGroups = new LinkedHashMap<>();
    private final Map<Integer, Map<Integer, Integer>> lifeAdds = new HashMap<>();
    private final Map<Integer, ObjectNode> comments = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> commentLikes = new HashMap<>();
    private final Map<Integer, Set<Integer>> commentReports = new HashMap<>();
    private int nextThreadId = 1;
    private int nextThreadGroupId = 1;
    private int nextCommentId = 1;
    /** A post setting beside the lives of /api/v2/thread/confs: the life left (seconds) at which a post becomes immortal. */
    private int immortalLife;

    /** Sets the life left (seconds) at which a post becomes immortal, told with each post's life. */
    public synchronized void putImmortalLife(int seconds) {
        immortalLife = seconds;
    }

    /** Adds a group posts are written in (ForumInfo's keys; "owner"/"admins": lists of user ids). Returns its id. */
    public synchronized int addThreadGroup(Map<String, Object> fields) {
        ObjectNode group = mapper.valueToTree(fields);
        int id = group.path("id").asInt(0) > 0 ? group.get("id").asInt() : nextThreadGroupId;
        nextThreadGroupId = Math.max(nextThreadGroupId, id + 1);
        group.put("id", id);
        threadGroups.put(id, group);
        return id;
    }

    /** Adds a post by a user in a group (0: none) with ThreadEditInfo's keys (title, content, life seconds). Returns its id. */
    public synchronized int addThread(int userId, int groupId, Map<String, Object> fields) {
        return storeThread(userId, groupId, (ObjectNode) mapper.valueToTree(fields));
    }

    /** Adds a comment by a user on a target ("thread", "game", "collection") with CommentInfo's keys. Returns its id. */
    public synchronized int addComment(String type, int targetId, int userId, Map<String, Object> fields) {
        return storeComment(type, targetId, userId, 0, (ObjectNode) mapper.valueToTree(fields));
    }

    public synchronized void addCommentLike(int commentId, int userId) {
        setOf(commentLikes, commentId).add(userId);
    }

    private int storeThread(int userId, int groupId, ObjectNode thread) {
        int id = nextThreadId++;
        thread.put("id", id);
        thread.put("uid", userId);
        thread.put("gid", groupId);
        thread.put("created_at", System.currentTimeMillis() / 1000);
        thread.put("browse_count", 0);
        thread.put("is_topped", false);
        if (!thread.has("life")) {
            thread.put("life", LIFE_PER_ADD);
        }
        threads.put(id, thread);
        return id;
    }

    private int storeComment(String type, int targetId, int userId, int parentId, ObjectNode comment) {
        int id = nextCommentId++;
        comment.put("id", id);
        comment.put("type", type);
        comment.put("gid", targetId);
        comment.put("uid", userId);
        comment.put("parent", parentId);
        if (!comment.has("created_at")) {
            comment.put("created_at", System.currentTimeMillis() / 1000);
        }
        if (!comment.has("comment")) {
            comment.put("comment", comment.path("content").asText("").replaceAll("<[^>]*>", ""));
        }
        comments.put(id, comment);
        return id;
    }

    private ObjectNode threadOf(Call call) throws HttpError {
        return found(threads, Integer.parseInt(call.pathParam(1)), "thread");
    }

    private ObjectNode commentOf(Call call) throws HttpError {
        return found(comments, Integer.parseInt(call.pathParam(1)), "comment");
    }

    /** The stored value of the key, or a 404 naming what is missing ("no thread 5"). */
    private static <K, V> V found(Map<K, V> store, K key, String what) throws HttpError {
        V value = store.get(key);
        if (value == null) {
            throw new HttpError(404, "no " + what + " " + key);
        }
        return value;
    }

    private boolean isGroupManager(int groupId, int userId) {
        ObjectNode group = threadGroups.get(groupId);
        if (group != null) {
            for (String list : new String[]{"owner", "admins"}) {
                for (JsonNode uid : group.path(list)) {
                    if (uid.asInt() == userId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** What a user may do with a post: everyone views and comments, its author edits and deletes, its group's managers delete and top it. */
    private int threadPermission(ObjectNode thread, int userId) {
        int permission = MAY_VIEW | MAY_COMMENT;
        if (thread.path("uid").asInt() == userId) {
            permission |= MAY_EDIT | MAY_DELETE;
        }
        if (isGroupManager(thread.path("gid").asInt(), userId)) {
            permission |= MAY_DELETE | MAY_TOP;
        }
        return permission;
    }

    private void checkPermission(ObjectNode thread, int userId, int bits) throws HttpError {
        if ((threadPermission(thread, userId) & bits) != bits) {
            throw new HttpError(403, "not allowed");
        }
    }

    private ObjectNode threadAnswer(ObjectNode thread, int userId) {
        thread.put("browse_count", thread.path("browse_count").asInt() + 1);
        ObjectNode answer = thread.deepCopy();
        answer.set("user", users.get(thread.path("uid").asInt()));
        int gid = thread.path("gid").asInt();
        ObjectNode group = threadGroups.containsKey(gid) ? threadGroups.get(gid) : teams.get(gid);
        if (group != null) {
            answer.set("group", group);
        }
        answer.put("permission", threadPermission(thread, userId));
        ObjectNode life = threadLife(thread);
        answer.put("life_type", life.get("life_type").asInt());
        answer.set("life", life);
        return answer;
    }

    /** A post's life: its seconds counting down from creation, one LIFE_PER_ADD more per addition; once run out, fixed. */
    private ObjectNode threadLife(ObjectNode thread) {
        int total = thread.path("life").asInt();
        long left = thread.path("created_at").asLong() + total - System.currentTimeMillis() / 1000;
        ObjectNode life = mapper.createObjectNode();
        life.put("life_type", left > 0 ? 1 : 0);
        life.put("life", Math.max(0, left));
        life.put("total_life", total);
        life.put("immortal_life", immortalLife);
        life.put("exchange", LIFE_PER_ADD);
        Map<Integer, Integer> adds = lifeAdds.containsKey(thread.path("id").asInt())
                ? lifeAdds.get(thread.path("id").asInt()) : Collections.<Integer, Integer>emptyMap();
        List<Map.Entry<Integer, Integer>> givers = new ArrayList<>(adds.entrySet());
        Collections.sort(givers, (a, b) -> Integer.compare(b.getValue(), a.getValue()));
        int score = 0;
        ArrayNode top = life.putArray("top_users");
        for (Map.Entry<Integer, Integer> giver : givers) {
            score += giver.getValue();
            if (users.containsKey(giver.getKey())) {
                top.add(users.get(giver.getKey()));
            }
        }
        life.put("score", score);
        life.put("top_user_number", givers.size());
        return life;
    }

    private ObjectNode createThread(Call call, int groupId) throws HttpError {
        if (groupId > 0 && !threadGroups.containsKey(groupId) && !teams.containsKey(groupId)) {
            throw new HttpError(404, "no group " + groupId);
        }
        ObjectNode thread = threadDraft(call);
        ObjectNode answer = okAnswer();
        int id = storeThread(call.session.userId, Math.max(groupId, 0), thread);
        answer.put("id", id);
        if (teams.containsKey(groupId)) {
            // posted in a team (the editor's group stage lists them): its feed lists the post
            addFeed(groupId, 1, threadItem(thread));
        }
        return answer;
    }

    /** The ThreadEditInfo sent: a title and content are required. */
    private ObjectNode threadDraft(Call call) throws HttpError {
        String title = text(call.body, "title");
        String content = text(call.body, "content");
        if (title.trim().isEmpty() || content.trim().isEmpty()) {
            throw new HttpError(400, "title and content are required");
        }
        ObjectNode thread = mapper.createObjectNode();
        thread.put("title", title);
        thread.put("content", content);
        thread.put("type", call.body.path("type").asInt(0));
        thread.put("life", call.body.path("life").asInt(LIFE_PER_ADD));
        for (String list : new String[]{"images", "at_users", "at_games"}) {
            thread.set(list, call.body.has(list) ? call.body.get(list) : mapper.createArrayNode());
        }
        return thread;
    }

    private ObjectNode updateThread(Call call) throws HttpError {
        ObjectNode thread = threadOf(call);
        checkPermission(thread, call.session.userId, MAY_EDIT);
        ObjectNode draft = threadDraft(call);
        draft.remove("life");
        thread.setAll(draft);
        ObjectNode answer = okAnswer();
        answer.put("id", thread.get("id").asInt());
        return answer;
    }

    private ObjectNode deleteThread(Call call) throws HttpError {
        ObjectNode thread = threadOf(call);
        checkPermission(thread, call.session.userId, MAY_DELETE);
        threads.remove(thread.get("id").asInt());
        return okAnswer();
    }

    private ObjectNode threadEditInfo(Call call) throws HttpError {
        ObjectNode thread = threadOf(call);
        checkPermission(thread, call.session.userId, MAY_EDIT);
        ObjectNode edit = mapper.createObjectNode();
        for (String key : new String[]{"id", "type", "title", "life", "content", "images", "at_users", "at_games"}) {
            if (thread.hasNonNull(key)) {
                edit.set(key, thread.get(key));
            }
        }
        return edit;
    }

    private ObjectNode addThreadLife(Call call) throws HttpError {
        ObjectNode thread = threadOf(call);
        Map<Integer, Integer> adds = lifeAdds.get(thread.get("id").asInt());
        if (adds == null) {
            adds = new HashMap<>();
            lifeAdds.put(thread.get("id").asInt(), adds);
        }
        Integer before = adds.get(call.session.userId);
        adds.put(call.session.userId, before == null ? 1 : before + 1);
        thread.put("life", thread.path("life").asInt() + LIFE_PER_ADD);
        return threadLife(thread);
    }

    private ObjectNode topThread(Call call, boolean top) throws HttpError {
        ObjectNode thread = threadOf(call);
        checkPermission(thread, call.session.userId, MAY_TOP);
        thread.put("is_topped", top);
        return okAnswer();
    }

    /** The other posts of the post's group, newest first, as ThreadItem rows. */
    private ObjectNode threadRelatives(Call call) throws HttpError {
        ObjectNode thread = threadOf(call);
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode other : threads.values()) {
            if (other != thread && other.path("gid").asInt() != 0 && other.path("gid").asInt() == thread.path("gid").asInt()) {
                found.add(0, threadItem(other));
            }
        }
        return list(found, 0, found.size());
    }

    /** A user's posts, newest first, as ThreadItem rows. */
    private ObjectNode userPosts(int userId, Call call) throws HttpError {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode thread : threads.values()) {
            if (thread.path("uid").asInt() == userId) {
                found.add(0, threadItem(thread));
            }
        }
        return list(found, call.queryInt("offset", 0), call.queryInt("limit", 20));
    }

    private ObjectNode threadItem(ObjectNode thread) {
        ObjectNode item = mapper.createObjectNode();
        item.put("id", thread.get("id").asInt());
        item.put("title", thread.path("title").asText(""));
        item.put("desc", thread.path("content").asText("").replaceAll("<[^>]*>", ""));
        item.set("user", users.get(thread.path("uid").asInt()));
        item.put("created_at", thread.path("created_at").asLong());
        item.set("images", thread.path("images"));
        item.put("type", thread.path("type").asInt());
        item.put("browse_count", thread.path("browse_count").asInt());
        item.put("comment_count", topComments("thread", thread.get("id").asInt()).size());
        item.put("seconds", threadLife(thread).get("life").asLong());
        return item;
    }

    /** GroupInfo for a post's comments: its group's managers, and the caller's rights there. */
    private ObjectNode threadGroupInfo(Call call) throws HttpError {
        ObjectNode thread = found(threads, call.queryInt("tid", 0), "thread");
        int gid = call.query("gid") != null ? call.queryInt("gid", 0) : thread.path("gid").asInt();
        ObjectNode group = threadGroups.containsKey(gid) ? threadGroups.get(gid) : mapper.createObjectNode();
        ObjectNode info = mapper.createObjectNode();
        info.put("gid", gid);
        info.set("owner", group.has("owner") ? group.get("owner") : mapper.createArrayNode());
        info.set("admins", group.has("admins") ? group.get("admins") : mapper.createArrayNode());
        for (String title : new String[]{"owner_title", "admin_title"}) {
            if (group.has(title)) {
                info.set(title, group.get(title));
            }
        }
        boolean manages = isGroupManager(gid, call.session.userId) || thread.path("uid").asInt() == call.session.userId;
        info.put("rights", MAY_COMMENT | (manages ? MAY_DELETE_OTHERS : 0));
        info.put("display_mode", 1);
        return info;
    }

    private static String singularType(String plural) {
        return "games".equals(plural) ? "game" : "collections".equals(plural) ? "collection" : plural;
    }

    private void checkTarget(String type, int targetId) throws HttpError {
        if (("thread".equals(type) && !threads.containsKey(targetId)) || ("game".equals(type) && !games.containsKey(targetId))) {
            throw new HttpError(404, "no " + type + " " + targetId);
        }
    }

    private List<ObjectNode> topComments(String type, int targetId) {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode comment : comments.values()) {
            if (comment.path("parent").asInt() == 0 && type.equals(comment.path("type").asText())
                    && comment.path("gid").asInt() == targetId) {
                found.add(comment);
            }
        }
        return found;
    }

    private List<ObjectNode> repliesOf(int commentId) {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode comment : comments.values()) {
            if (comment.path("parent").asInt() == commentId) {
                found.add(comment);
            }
        }
        return found;
    }

    /** Sort 1: newest first; 3: most liked first; any other: oldest first (SortHeaderViewHolder's values). */
    private void sortComments(List<ObjectNode> list, int sort) {
        Collections.sort(list, (a, b) -> {
            int byId = Integer.compare(a.get("id").asInt(), b.get("id").asInt());
            if (sort == 3) {
                int byLikes = Integer.compare(setOf(commentLikes, b.get("id").asInt()).size(),
                        setOf(commentLikes, a.get("id").asInt()).size());
                return byLikes != 0 ? byLikes : -byId;
            }
            return sort == 1 ? -byId : byId;
        });
    }

    private ObjectNode commentAnswer(ObjectNode comment, int userId, boolean withReplies) {
        int id = comment.get("id").asInt();
        ObjectNode answer = comment.deepCopy();
        answer.remove("parent");
        answer.set("user", users.get(comment.path("uid").asInt()));
        if (comment.has("reply_uid")) {
            answer.set("reply_user", users.get(comment.get("reply_uid").asInt()));
        }
        answer.put("like", setOf(commentLikes, id).size());
        answer.put("is_liked", setOf(commentLikes, id).contains(userId));
        List<ObjectNode> replies = repliesOf(id);
        answer.put("reply_count", replies.size());
        if (withReplies) {
            ArrayNode shown = answer.putArray("replies");
            for (int i = 0; i < replies.size() && i < 3; i++) {
                shown.add(commentAnswer(replies.get(i), userId, false));
            }
        }
        ObjectNode thread = "thread".equals(comment.path("type").asText()) ? threads.get(comment.path("gid").asInt()) : null;
        if (thread != null) {
            ObjectNode extra = answer.putObject("extra");
            extra.put("id", thread.get("id").asInt());
            extra.put("name", thread.path("title").asText(""));
            extra.put("uri", "ypw://event_thread/" + thread.get("id").asInt());
        }
        return answer;
    }

    private ObjectNode commentList(List<ObjectNode> found, Call call, int defaultSort) throws HttpError {
        sortComments(found, call.queryInt("sort", defaultSort));
        List<ObjectNode> answers = new ArrayList<>();
        for (ObjectNode comment : found) {
            answers.add(commentAnswer(comment, call.session.userId, true));
        }
        return list(answers, call.queryInt("offset", 0), call.queryInt("limit", 10));
    }

    private ObjectNode commentPage(Call call) throws HttpError {
        String type = singularType(call.pathParam(1));
        int targetId = Integer.parseInt(call.pathParam(2));
        checkTarget(type, targetId);
        return commentList(topComments(type, targetId), call, 1);
    }

    private ObjectNode hotComments(Call call) throws HttpError {
        String type = singularType(call.pathParam(1));
        int targetId = Integer.parseInt(call.pathParam(2));
        checkTarget(type, targetId);
        List<ObjectNode> liked = new ArrayList<>();
        for (ObjectNode comment : topComments(type, targetId)) {
            if (!setOf(commentLikes, comment.get("id").asInt()).isEmpty()) {
                liked.add(comment);
            }
        }
        sortComments(liked, 3);
        List<ObjectNode> answers = new ArrayList<>();
        for (ObjectNode comment : liked.subList(0, Math.min(HOT_COMMENTS, liked.size()))) {
            answers.add(commentAnswer(comment, call.session.userId, true));
        }
        return list(answers, 0, answers.size());
    }

    /** A CommentEditInfo sent for a target: its content (or a picture) is required. */
    private ObjectNode createComment(Call call) throws HttpError {
        String type = singularType(call.pathParam(1));
        int targetId = Integer.parseInt(call.pathParam(2));
        checkTarget(type, targetId);
        String content = text(call.body, "content");
        JsonNode images = call.body == null ? null : call.body.get("images");
        if (content.replaceAll("<[^>]*>", "").trim().isEmpty() && (images == null || images.size() == 0)) {
            throw new HttpError(400, "content is required");
        }
        ObjectNode comment = mapper.createObjectNode();
        comment.put("content", content);
        comment.put("version", 2);
        for (String list : new String[]{"images", "at_users", "at_games"}) {
            comment.set(list, call.body.has(list) ? call.body.get(list) : mapper.createArrayNode());
        }
        ObjectNode answer = okAnswer();
        answer.put("id", storeComment(type, targetId, call.session.userId, 0, comment));
        return answer;
    }

    /** A user's comments and replies, newest first. */
    private ObjectNode userComments(int userId, Call call) throws HttpError {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode comment : comments.values()) {
            if (comment.path("uid").asInt() == userId) {
                found.add(0, commentAnswer(comment, call.session.userId, false));
            }
        }
        return list(found, call.queryInt("offset", 0), call.queryInt("limit", 20));
    }

    private ObjectNode replyPage(Call call) throws HttpError {
        return commentList(repliesOf(commentOf(call).get("id").asInt()), call, 0);
    }

    /** A ReplyComment sent: plain text to a comment, answering one of its users (reply_uid). */
    private ObjectNode createReply(Call call) throws HttpError {
        ObjectNode parent = commentOf(call);
        String text = text(call.body, "comment");
        if (text.trim().isEmpty()) {
            throw new HttpError(400, "comment is required");
        }
        ObjectNode reply = mapper.createObjectNode();
        reply.put("comment", text);
        reply.put("content", text);
        reply.put("version", 1);
        reply.put("sub_type", "reply");
        int replyUid = call.body.path("reply_uid").asInt(0);
        if (users.containsKey(replyUid)) {
            reply.put("reply_uid", replyUid);
        }
        int id = storeComment(parent.get("type").asText(), parent.get("gid").asInt(), call.session.userId,
                parent.get("id").asInt(), reply);
        return commentAnswer(comments.get(id), call.session.userId, false);
    }

    private ObjectNode likeComment(Call call) throws HttpError {
        ObjectNode comment = commentOf(call);
        setOf(commentLikes, comment.get("id").asInt()).add(call.session.userId);
        return commentAnswer(comment, call.session.userId, false);
    }

    /** Its author, the post's author or the post's group managers delete a comment, with its replies. */
    private ObjectNode deleteComment(Call call) throws HttpError {
        ObjectNode comment = commentOf(call);
        int userId = call.session.userId;
        ObjectNode thread = "thread".equals(comment.path("type").asText()) ? threads.get(comment.path("gid").asInt()) : null;
        boolean may = comment.path("uid").asInt() == userId || (thread != null
                && (thread.path("uid").asInt() == userId || isGroupManager(thread.path("gid").asInt(), userId)));
        if (!may) {
            throw new HttpError(403, "not allowed");
        }
        ObjectNode answer = commentAnswer(comment, userId, false);
        for (ObjectNode reply : repliesOf(comment.get("id").asInt())) {
            comments.remove(reply.get("id").asInt());
        }
        comments.remove(comment.get("id").asInt());
        return answer;
    }

    private ObjectNode reportComment(Call call) throws HttpError {
        ObjectNode comment = commentOf(call);
        setOf(commentReports, comment.get("id").asInt()).add(call.session.userId);
        return commentAnswer(comment, call.session.userId, false);
    }

    private static Set<Integer> setOf(Map<Integer, Set<Integer>> byId, int id) {
        Set<Integer> set = byId.get(id);
        if (set == null) {
            set = new LinkedHashSet<>();
            byId.put(id, set);
        }
        return set;
    }
    // download: files served from the bytes a caller gave, with their length, an MD5 ETag and
    // ranges ("bytes=N-" answers 206 from N); optionally sent at a limited rate like a slow server.

    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, List<Long>> fileRequests = new HashMap<>();
    private volatile int fileRate = 0;

    private static class FileAnswer {
        byte[] bytes;
        long from;
        String etag;
    }

    /** Puts a file; it is served at the returned URL. */
    public synchronized String addFile(String name, byte[] bytes) {
        files.put(name, bytes.clone());
        return getBaseUrl() + "files/" + name;
    }

    /** Bytes per second files are sent at; 0 sends them at once. */
    public void setFileRate(int bytesPerSecond) {
        fileRate = bytesPerSecond;
    }

    /** The first byte asked for by each request of a file, in order. */
    public synchronized List<Long> getFileRequests(String name) {
        List<Long> list = fileRequests.get(name);
        return list == null ? new ArrayList<Long>() : new ArrayList<>(list);
    }

    private FileAnswer file(Call call) throws HttpError {
        String name = call.pathParam(1);
        byte[] bytes = files.get(name);
        FileAnswer answer = new FileAnswer();
        answer.bytes = bytes;
        // Only the open-ended form bytes=N- is read; a Range such as bytes=N-M, a suffix bytes=-N
        // or several ranges is ignored, and the whole file goes out with 200, which HTTP allows.
        Matcher m = call.range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(call.range);
        answer.from = m != null && m.matches() ? Long.parseLong(m.group(1)) : 0;
        List<Long> list = fileRequests.get(name);
        if (list == null) {
            list = new ArrayList<>();
            fileRequests.put(name, list);
        }
        list.add(answer.from);
        if (bytes == null) {
            throw new HttpError(404, "no file " + name);
        }
        if (answer.from > bytes.length) {
            throw new HttpError(416, "range past the end of " + name);
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            answer.etag = hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    private void sendFile(HttpExchange exchange, FileAnswer answer) throws IOException {
        int length = (int) (answer.bytes.length - answer.from);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("ETag", "\"" + answer.etag + "\"");
        if (answer.from > 0) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + answer.from + "-" + (answer.bytes.length - 1) + "/" + answer.bytes.length);
        }
        exchange.sendResponseHeaders(answer.from > 0 ? 206 : 200, length == 0 ? -1 : length);
        OutputStream out = exchange.getResponseBody();
        try {
            int chunk = 4096;
            for (int at = (int) answer.from; at < answer.bytes.length; at += chunk) {
                out.write(answer.bytes, at, Math.min(chunk, answer.bytes.length - at));
                out.flush();
                int rate = fileRate;
                if (rate > 0) {
                    Thread.sleep(1000L * chunk / rate);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            out.close();
        }
    }

    /** A game as its detail page reads it; a paid game's packs carry no download urls. */
    private ObjectNode gameDetail(Call call) throws HttpError {
        ObjectNode game = found(games, Integer.parseInt(call.pathParam(1)), "game");
        game = game.deepCopy();
        for (JsonNode pack : game.path("packs")) {
            // A pack names its game.
            ((ObjectNode) pack).put("gid", game.get("id").asInt());
            if (game.path("is_pay_for").asBoolean(false)) {
                ((ObjectNode) pack).remove(java.util.Arrays.asList("download_url", "cdn_apk_url", "data_url", "cdn_data_url"));
            }
        }
        return game;
    }

    /** The download urls of a paid game's pack, only for a user who bought it. */
    private ObjectNode paidDownloadUrl(Call call) throws HttpError {
        int gid = call.queryInt("gid", -1);
        int packId = call.queryInt("pack_id", -1);
        Set<Integer> paid = paidGames.get(call.session.userId);
        if (paid == null || !paid.contains(gid)) {
            throw new HttpError(403, "game " + gid + " is not paid");
        }
        ObjectNode game = games.get(gid);
        for (JsonNode pack : game == null ? mapper.createArrayNode() : game.path("packs")) {
            if (pack.path("id").asInt() == packId) {
                ObjectNode answer = okAnswer();
                ObjectNode urls = answer.putObject("paid_url");
                urls.put("apk_url", pack.path("download_url").asText(""));
                urls.put("data_url", pack.path("data_url").asText(""));
                return answer;
            }
        }
        throw new HttpError(404, "no pack " + packId + " in game " + gid);
    }

    /** How many times the user bought the game (total_num). */
    private final Map<String, ObjectNode> releases = new HashMap<>();
    private final Map<Integer, JsonNode> reportedApps = new HashMap<>();

    /**
     * Puts the latest release of an app (package name): its version code and name, the url of its
     * package, its size and message.
     */
    public synchronized void putRelease(String packageName, int versionCode, String versionName, String url, long size, String message) {
        putRelease(packageName, versionCode, versionName, url, size, message, null);
    }

    /** Puts the latest release with the url of its QR code picture (qr_code, which About us shows and shares). */
    public synchronized void putRelease(String packageName, int versionCode, String versionName, String url, long size, String message, String qrCode) {
        ObjectNode release = mapper.createObjectNode();
        release.put("latest_version_code", versionCode);
        release.put("latest_version_name", versionName);
        release.put("update_url", url);
        release.put("size", size);
        release.put("update_msg", message);
        release.put("qr_code", qrCode);
        releases.put(packageName, release);
    }

    /** The latest release of the package; need_update when it is newer than the asking version. */
    private ObjectNode latestRelease(Call call) throws HttpError {
        ObjectNode release = releases.get(call.query("pn"));
        if (release == null) {
            throw new HttpError(404, "no release of " + call.query("pn"));
        }
        ObjectNode answer = okAnswer();
        answer.setAll(release);
        answer.put("need_update", release.get("latest_version_code").asInt() > call.queryInt("version", 0));
        answer.put("no_disturb", false);
        return answer;
    }

    /** Keeps the apps a user's device reports as installed (the "apps" list it sent). */
    private ObjectNode myApps(Call call) throws HttpError {
        JsonNode apps = call.body == null ? null : call.body.get("apps");
        if (apps == null || !apps.isArray()) {
            throw new HttpError(400, "apps is required");
        }
        reportedApps.put(call.session.userId, apps);
        return okAnswer();
    }

    // score and profile

    private final List<ObjectNode> scoreServers = new ArrayList<>();
    private final Map<String, ObjectNode> overallScores = new HashMap<>();
    private final Map<Integer, List<ObjectNode>> battles = new HashMap<>();
    private final Map<Integer, List<ObjectNode>> tasks = new HashMap<>();

    /** Adds a game server (ServerInfo's keys server_id, server_name). */
    public synchronized void addScoreServer(int serverId, String name) {
        ObjectNode server = mapper.createObjectNode();
        server.put("server_id", serverId);
        server.put("server_name", name);
        scoreServers.add(server);
    }

    /** Puts a user's role record on a server (PlayerStats' keys: role_name, rating, total, ...). */
    public synchronized void putOverallScore(int userId, int serverId, Map<String, Object> fields) {
        overallScores.put(userId + "/" + serverId, (ObjectNode) mapper.valueToTree(fields));
    }

    /** Adds one battle of a user's role (BattleStats' keys: server, space, create_time, kill, ...). */
    public synchronized void addBattle(int userId, Map<String, Object> fields) {
        listOf(battles, userId).add((ObjectNode) mapper.valueToTree(fields));
    }

    /** Adds a task of a user (TaskStatusInfo's keys: task_id, stat, progress, rewards, task). */
    public synchronized void addTask(int userId, Map<String, Object> fields) {
        listOf(tasks, userId).add((ObjectNode) mapper.valueToTree(fields));
    }

    /** A stored user as the server keeps it (its JSON keys), or null. */
    public synchronized Map<String, Object> getUser(int id) {
        ObjectNode user = users.get(id);
        return user == null ? null : mapper.convertValue(user, Map.class);
    }

    /** The server's task state of a user's task, or -1 for no such task. */
    public synchronized int taskState(int userId, int taskId) {
        for (ObjectNode task : listOf(tasks, userId)) {
            if (task.path("task_id").asInt() == taskId) {
                return task.path("stat").asInt();
            }
        }
        return -1;
    }

    /** The mmt parameter is the caller's token; the servers listed are those its user has a record on. */
    private ArrayNode scoreServers(Call call) throws HttpError {
        int userId = mmtUser(call);
        ArrayNode answer = mapper.createArrayNode();
        for (ObjectNode server : scoreServers) {
            if (overallScores.containsKey(userId + "/" + server.path("server_id").asInt())) {
                answer.add(server);
            }
        }
        return answer;
    }

    private ObjectNode overallScore(Call call) throws HttpError {
        int server = call.queryInt("server", 0);
        ObjectNode score = overallScores.get(mmtUser(call) + "/" + server);
        if (score == null) {
            throw new HttpError(404, "no record on server " + server);
        }
        return score;
    }

    /** The user's battles on the server, newest first, paged by offset and limit. */
    private ObjectNode battleList(Call call) throws HttpError {
        int server = call.queryInt("server", 0);
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode battle : listOf(battles, mmtUser(call))) {
            if (battle.path("server").asInt() == server) {
                found.add(battle);
            }
        }
        Collections.sort(found, (a, b) -> Long.compare(b.path("create_time").asLong(), a.path("create_time").asLong()));
        return list(found, call.queryInt("offset", 0), call.queryInt("limit", 20));
    }

    private int mmtUser(Call call) throws HttpError {
        Session session = sessions.get(call.query("mmt"));
        if (session == null) {
            throw new HttpError(401, "invalid mmt");
        }
        return session.userId;
    }

    /** Logging out the signed-in user: the token is dropped and the device's guest user gets a new one. */
    private ObjectNode logout(Call call) throws HttpError {
        if (call.body == null || call.body.path("uid").asInt(-1) != call.session.userId) {
            throw new HttpError(400, "uid is not the signed-in user");
        }
        Device device = devices.get(call.session.devid);
        if (device == null) {
            throw new HttpError(400, "unknown device");
        }
        sessions.remove(call.session.token);
        Session session = newSession(device.devid, device.guestUserId);
        ObjectNode answer = okAnswer();
        answer.set("user", users.get(device.guestUserId));
        answer.put("token", session.token);
        return answer;
    }

    /** Takes the fields a user may edit from the user sent; a nickname must not be blank. */
    private ObjectNode updateMyUser(Call call) throws HttpError {
        ObjectNode user = user(call.session.userId);
        if (call.body == null || !call.body.isObject()) {
            throw new HttpError(400, "a user is required");
        }
        JsonNode nickname = call.body.get("nickname");
        if (nickname != null && nickname.asText("").trim().isEmpty()) {
            throw new HttpError(400, "nickname is empty");
        }
        for (String field : new String[]{"nickname", "intro", "avatar", "background", "telephone", "gender", "notify_type", "mpush_regid"}) {
            if (call.body.has(field)) {
                user.set(field, call.body.get(field));
            }
        }
        imProfile(user);
        return user;
    }

    /** A task's reward is claimed (stat 3) only from award-ready (stat 2); the rewards go to the user's credits. */
    private ObjectNode updateMyTask(Call call) throws HttpError {
        int taskId = call.body == null ? 0 : call.body.path("task_id").asInt();
        int stat = call.body == null ? 0 : call.body.path("stat").asInt();
        for (ObjectNode task : listOf(tasks, call.session.userId)) {
            if (task.path("task_id").asInt() == taskId) {
                if (stat != 3 || task.path("stat").asInt() != 2) {
                    throw new HttpError(400, "task " + taskId + " cannot go to " + stat);
                }
                task.put("stat", stat);
                ObjectNode user = user(call.session.userId);
                user.put("credits", user.path("credits").asInt() + task.path("rewards").asInt());
                return task;
            }
        }
        throw new HttpError(404, "no task " + taskId);
    }

    // misc: promotions, danmaku, the trace log upload

    private final List<ObjectNode> promotions = new ArrayList<>();
    private final List<ObjectNode> danmakus = new ArrayList<>();
    private final List<ObjectNode> traceUploads = new ArrayList<>();

    /** Adds a promotion (PromotionInfo's keys: title, banner, json_info {url}, share_*) shown at a position. */
    public synchronized void addPromotion(String position, Map<String, Object> fields) {
        ObjectNode promotion = mapper.valueToTree(fields);
        promotion.put("position", position);
        promotions.add(promotion);
    }

    /** Adds a danmaku item (DanmakuInfo's keys: content, mode, start_time, ...) to a program and sub type. */
    public synchronized void addDanmaku(int pid, String subType, Map<String, Object> fields) {
        ObjectNode item = mapper.valueToTree(fields);
        item.put("pid", pid);
        item.put("sub_type", subType);
        danmakus.add(item);
    }

    /** Every log upload body received, oldest first. */
    public synchronized List<JsonNode> getTraceUploads() {
        return new ArrayList<JsonNode>(traceUploads);
    }

    private ObjectNode promotions(Call call) throws HttpError {
        String position = call.query("position");
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode promotion : promotions) {
            if (position == null || position.equals(promotion.path("position").asText())) {
                found.add(promotion);
            }
        }
        return list(found, call.queryInt("offset", 0), call.queryInt("limit", 20));
    }

    private ObjectNode danmaku(Call call) throws HttpError {
        int pid = Integer.parseInt(call.pathParam(1));
        String subType = call.query("sub_type");
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode item : danmakus) {
            if (item.path("pid").asInt() == pid && (subType == null || subType.equals(item.path("sub_type").asText()))) {
                found.add(item);
            }
        }
        return list(found, call.queryInt("offset", 0), call.queryInt("limit", 20));
    }

    private ObjectNode traceUpload(Call call) throws HttpError {
        if (call.body == null || !call.body.path("datas").isArray()) {
            throw new HttpError(400, "datas missing");
        }
        traceUploads.add((ObjectNode) call.body);
        return okAnswer();
    }

    // team: teams (groups). A team is stored with ForumInfo's keys; its members (user id -> member
    // type: 2 owner, 1 admin, 0 member) in join order; applications with ForumMember's keys
    // (state 1 pending, 2 approved, 3 rejected); its feed (FeedItem's keys, newest first).

    /** Creating a team costs this many credits of its owner (MyTeamFragment asks for them first). */
    public static final int TEAM_CREATE_CREDITS = 50;
    // the rights bits of MemberRights.rights (Flags.TEAM_VIEW_FEEDS, Flags.TEAM_MANAGE)
    private static final int TEAM_VIEW_FEEDS = 1;
    private static final int TEAM_MANAGE = 2;

    private final Map<Integer, ObjectNode> teams = new LinkedHashMap<>();
    private final Map<Integer, LinkedHashMap<Integer, Integer>> teamMembers = new HashMap<>();
    private final Map<Integer, List<ObjectNode>> teamApplies = new HashMap<>();
    private final Map<Integer, List<ObjectNode>> teamFeeds = new HashMap<>();
    private int nextTeamId = 1;
    private int nextFeedId = 1;

    /** Adds a team (ForumInfo's keys: name, intro, avatar, verify, permit, ...; "official": true for one the officials keep) owned by a user. Returns its id. */
    public synchronized int addTeam(int ownerId, Map<String, Object> fields) {
        ObjectNode team = mapper.valueToTree(fields);
        int id = nextTeamId++;
        team.put("id", id);
        if (!team.has("owner_title")) {
            team.put("owner_title", "组长");
        }
        if (!team.has("admin_title")) {
            team.put("admin_title", "管理员");
        }
        teams.put(id, team);
        teamMembers.put(id, new LinkedHashMap<Integer, Integer>());
        teamMembers.get(id).put(ownerId, 2);
        return id;
    }

    /** Makes a user a member of a team (2 owner, 1 admin, 0 member). */
    public synchronized void addTeamMember(int teamId, int userId, int memberType) {
        teamMembers.get(teamId).put(userId, memberType);
    }

    /** Adds a pending application of a user to a team. */
    public synchronized void addTeamApply(int teamId, int userId, String desc) {
        ObjectNode apply = mapper.createObjectNode();
        apply.put("uid", userId);
        apply.put("desc", desc);
        apply.put("state", 1);
        apply.put("ts", System.currentTimeMillis() / 1000);
        listOf(teamApplies, teamId).add(0, apply);
    }

    /** Adds a thread to a team's feed (ThreadItem's keys: title, desc, user, ...); type 1 a post, 2 a sticky one. */
    public synchronized int addTeamThread(int teamId, int type, Map<String, Object> thread) {
        return addFeed(teamId, type, (ObjectNode) mapper.valueToTree(thread));
    }

    private int addFeed(int teamId, int type, ObjectNode data) {
        ObjectNode feed = mapper.createObjectNode();
        int id = nextFeedId++;
        feed.put("id", id);
        feed.put("type", type);
        if (!data.has("id")) {
            data.put("id", id);
        }
        feed.set("data", data);
        List<ObjectNode> feeds = teamFeeds.get(teamId);
        if (feeds == null) {
            feeds = new ArrayList<>();
            teamFeeds.put(teamId, feeds);
        }
        feeds.add(0, feed);
        return id;
    }

    /** A user's member type in a team: 2 owner, 1 admin, 0 member, -1 applied, -2 none. */
    public synchronized int teamMemberType(int teamId, int userId) {
        Integer type = teamMembers.containsKey(teamId) ? teamMembers.get(teamId).get(userId) : null;
        if (type != null) {
            return type;
        }
        for (ObjectNode apply : listOf(teamApplies, teamId)) {
            if (apply.path("uid").asInt() == userId && apply.path("state").asInt() == 1) {
                return -1;
            }
        }
        return -2;
    }

    private ObjectNode team(Call call) throws HttpError {
        return found(teams, Integer.parseInt(call.pathParam(1)), "group");
    }

    /** The team as a user sees it: population, post count, the first five members, the user's member type. */
    private ObjectNode teamFor(ObjectNode stored, int userId) {
        int id = stored.get("id").asInt();
        ObjectNode team = stored.deepCopy();
        Map<Integer, Integer> members = teamMembers.get(id);
        team.put("population", members.size());
        team.put("post_count", teamFeeds.containsKey(id) ? teamFeeds.get(id).size() : 0);
        team.put("member_type", teamMemberType(id, userId));
        ArrayNode shown = team.putArray("display_members");
        for (Integer uid : members.keySet()) {
            if (shown.size() < 5 && users.containsKey(uid)) {
                shown.add(users.get(uid));
            }
        }
        return team;
    }

    private List<ObjectNode> teamsFor(List<ObjectNode> stored, int userId) {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode team : stored) {
            found.add(teamFor(team, userId));
        }
        return found;
    }

    private ObjectNode myTeams(Call call) throws HttpError {
        List<ObjectNode> mine = new ArrayList<>();
        for (ObjectNode team : teams.values()) {
            if (teamMembers.get(team.get("id").asInt()).containsKey(call.session.userId)) {
                mine.add(team);
            }
        }
        return list(teamsFor(mine, call.session.userId), call.queryInt("offset", 0), call.queryInt("limit", 20));
    }

    /** Hot teams: most members first, then most posts; with recent=1 the latest created first. */
    private ObjectNode hotTeams(Call call) throws HttpError {
        List<ObjectNode> found = teamsFor(new ArrayList<>(teams.values()), call.session.userId);
        if (call.queryInt("recent", 0) == 1) {
            Collections.reverse(found);
        } else {
            Collections.sort(found, (a, b) -> a.get("population").asInt() != b.get("population").asInt()
                    ? b.get("population").asInt() - a.get("population").asInt()
                    : b.get("post_count").asInt() - a.get("post_count").asInt());
        }
        return list(found, call.queryInt("offset", 0), call.queryInt("limit", 20));
    }

    /** The teams marked official, in the order they were added. */
    private ObjectNode officialTeams(Call call) {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode team : teams.values()) {
            if (team.path("official").asBoolean(false)) {
                found.add(team);
            }
        }
        return list(teamsFor(found, call.session.userId), 0, 0);
    }

    private ObjectNode teamNamed(String name) {
        for (ObjectNode team : teams.values()) {
            if (team.path("name").asText("").equals(name.trim())) {
                return team;
            }
        }
        return null;
    }

    private ObjectNode checkTeamName(Call call) throws HttpError {
        String name = call.query("name");
        if (name == null || name.trim().isEmpty()) {
            throw new HttpError(400, "name is required");
        }
        ObjectNode answer = mapper.createObjectNode();
        answer.put("exists", teamNamed(name) != null);
        return answer;
    }

    /** ResponseCreateTeam: ret_code 0 and the id; 1 with desc when the owner lacks credits; 2 with desc for a taken name. */
    private ObjectNode createTeam(Call call) throws HttpError {
        String name = text(call.body, "name").trim();
        if (name.isEmpty() || text(call.body, "intro").trim().isEmpty()) {
            throw new HttpError(400, "name and intro are required");
        }
        ObjectNode owner = user(call.session.userId);
        ObjectNode answer = okAnswer();
        if (teamNamed(name) != null) {
            answer.put("ret_code", 2);
            answer.put("desc", "该小组名已被占用");
        } else if (owner.path("credits").asInt(0) < TEAM_CREATE_CREDITS) {
            answer.put("ret_code", 1);
            answer.put("desc", "Yo币不足，创建小组需要" + TEAM_CREATE_CREDITS + "Yo币");
        } else {
            owner.put("credits", owner.path("credits").asInt() - TEAM_CREATE_CREDITS);
            Map<String, Object> fields = new HashMap<>();
            fields.put("name", name);
            fields.put("intro", text(call.body, "intro").trim());
            fields.put("avatar", text(call.body, "avatar"));
            fields.put("verify", call.body.path("verify").asBoolean(false));
            fields.put("permit", call.body.path("permit").asInt(2));
            answer.put("id", addTeam(call.session.userId, fields));
        }
        return answer;
    }

    private void requireManager(ObjectNode team, Call call) throws HttpError {
        if (teamMemberType(team.get("id").asInt(), call.session.userId) < 1) {
            throw new HttpError(403, "not a manager of group " + team.get("id").asInt());
        }
    }

    /** ResponseModifyTeam: the keys sent (name, intro, avatar, background, verify, permit, titles) are stored. */
    private ObjectNode modifyTeam(Call call) throws HttpError {
        ObjectNode team = team(call);
        requireManager(team, call);
        ObjectNode answer = okAnswer();
        String name = text(call.body, "name").trim();
        if (call.body.has("name") && (name.isEmpty() || (teamNamed(name) != null && teamNamed(name) != team))) {
            answer.put("ret_code", 2);
            answer.put("desc", name.isEmpty() ? "小组名称不能为空" : "该小组名已被占用");
            return answer;
        }
        for (String key : new String[]{"name", "intro", "avatar", "background", "verify", "permit", "admin_title", "owner_title"}) {
            if (call.body.has(key)) {
                team.set(key, call.body.get(key));
            }
        }
        return answer;
    }

    /** MemberRights: the member type, the rights bits, and for managers the time of the latest pending application. */
    private ObjectNode teamSetting(Call call) throws HttpError {
        ObjectNode team = team(call);
        int id = team.get("id").asInt();
        int type = teamMemberType(id, call.session.userId);
        ObjectNode answer = mapper.createObjectNode();
        answer.put("member_type", type);
        int rights = type >= 0 || team.path("permit").asInt(2) != 0 ? TEAM_VIEW_FEEDS : 0;
        long review = 0;
        if (type >= 1) {
            rights |= TEAM_MANAGE;
            for (ObjectNode apply : listOf(teamApplies, id)) {
                if (apply.path("state").asInt() == 1) {
                    review = Math.max(review, apply.path("ts").asLong());
                }
            }
        }
        answer.put("rights", rights);
        answer.put("review_ts", review);
        return answer;
    }

    /** The team's feed, newest first; 403 for one who may not see it (permit 0 and not a member). */
    private ObjectNode teamFeeds(Call call) throws HttpError {
        ObjectNode team = team(call);
        int id = team.get("id").asInt();
        if (team.path("permit").asInt(2) == 0 && teamMemberType(id, call.session.userId) < 0) {
            throw new HttpError(403, "members only");
        }
        List<ObjectNode> feeds = teamFeeds.containsKey(id) ? teamFeeds.get(id) : new ArrayList<ObjectNode>();
        return list(feeds, call.queryInt("offset", 0), call.queryInt("limit", 10));
    }

    private ObjectNode member(int userId, int memberType) {
        ObjectNode member = mapper.createObjectNode();
        member.set("user", users.containsKey(userId) ? users.get(userId) : mapper.createObjectNode().put("id", userId));
        member.put("member_type", memberType);
        return member;
    }

    /** ForumMember pages: owner, then admins, then members, each in join order. */
    private ObjectNode teamMembers(Call call) throws HttpError {
        int id = team(call).get("id").asInt();
        List<ObjectNode> found = new ArrayList<>();
        for (int type = 2; type >= 0; type--) {
            for (Map.Entry<Integer, Integer> e : teamMembers.get(id).entrySet()) {
                if (e.getValue() == type) {
                    found.add(member(e.getKey(), type));
                }
            }
        }
        return list(found, call.queryInt("offset", 0), call.queryInt("limit", 30));
    }

    /**
     * Promotes (1), demotes (0) or removes (-2) the member "uid": the owner manages everyone but
     * himself; an admin may only remove plain members.
     */
    private ObjectNode setMemberType(Call call, int newType) throws HttpError {
        int id = team(call).get("id").asInt();
        int uid = call.body == null ? 0 : call.body.path("uid").asInt();
        Map<Integer, Integer> members = teamMembers.get(id);
        if (!members.containsKey(uid)) {
            throw new HttpError(404, "user " + uid + " is not in group " + id);
        }
        int mine = teamMemberType(id, call.session.userId);
        int theirs = members.get(uid);
        if (theirs == 2 || !(mine == 2 || (mine == 1 && newType == -2 && theirs == 0))) {
            throw new HttpError(403, "not allowed");
        }
        if (newType == -2) {
            members.remove(uid);
        } else {
            members.put(uid, newType);
        }
        return okAnswer();
    }

    /** The team's applications, newest first, for its managers. */
    private ObjectNode teamApplies(Call call) throws HttpError {
        ObjectNode team = team(call);
        requireManager(team, call);
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode apply : listOf(teamApplies, team.get("id").asInt())) {
            ObjectNode member = member(apply.get("uid").asInt(), -1);
            member.put("state", apply.get("state").asInt());
            member.put("desc", apply.path("desc").asText(""));
            found.add(member);
        }
        return list(found, call.queryInt("offset", 0), call.queryInt("limit", 20));
    }

    /** Approves (op 2: the applicant becomes a member) or rejects (op 3) a pending application of "uid". */
    private ObjectNode dealApply(Call call) throws HttpError {
        ObjectNode team = team(call);
        requireManager(team, call);
        int id = team.get("id").asInt();
        int uid = call.body == null ? 0 : call.body.path("uid").asInt();
        int op = call.body == null ? 0 : call.body.path("op").asInt();
        if (op != 2 && op != 3) {
            throw new HttpError(400, "op must be 2 or 3");
        }
        for (ObjectNode apply : listOf(teamApplies, id)) {
            if (apply.get("uid").asInt() == uid && apply.get("state").asInt() == 1) {
                apply.put("state", op);
                if (op == 2) {
                    teamMembers.get(id).put(uid, 0);
                }
                return okAnswer();
            }
        }
        throw new HttpError(404, "no pending application of user " + uid);
    }

    /** Joining: a team without verification takes the user at once (ret_code 0); one with it records an application (ret_code 1). */
    private ObjectNode applyTeam(Call call) throws HttpError {
        ObjectNode team = team(call);
        int id = team.get("id").asInt();
        int type = teamMemberType(id, call.session.userId);
        ObjectNode answer = okAnswer();
        if (type >= 0) {
            return answer;
        }
        if (!team.path("verify").asBoolean(false)) {
            teamMembers.get(id).put(call.session.userId, 0);
        } else {
            if (type == -2) {
                addTeamApply(id, call.session.userId, text(call.body, "desc"));
            }
            answer.put("ret_code", 1);
            answer.put("message", "申请已提交，等待审核");
        }
        return answer;
    }

    /** Leaving the team "gid"; its owner can't. */
    private ObjectNode quitTeam(Call call) throws HttpError {
        int id = call.body == null ? 0 : call.body.path("gid").asInt();
        if (!teams.containsKey(id)) {
            throw new HttpError(404, "no group " + id);
        }
        int type = teamMemberType(id, call.session.userId);
        ObjectNode answer = okAnswer();
        if (type == 2 || type < 0) {
            answer.put("ret_code", type == 2 ? 2 : 1);
            answer.put("message", type == 2 ? "组长不能退出小组" : "不是小组成员");
        } else {
            teamMembers.get(id).remove(call.session.userId);
        }
        return answer;
    }

    // info tab

    /** The stored posts as the news list reads them (ThreadItem: desc is the post's text), newest first. */
    private ObjectNode newsPage(Call call) throws HttpError {
        List<ObjectNode> items = new ArrayList<>();
        for (ObjectNode thread : threads.values()) {
            ObjectNode item = mapper.createObjectNode();
            item.put("id", thread.path("id").asInt());
            item.put("title", thread.path("title").asText(""));
            item.put("desc", thread.path("content").asText(""));
            item.set("user", users.get(thread.path("uid").asInt()));
            item.put("created_at", thread.path("created_at").asLong());
            item.put("browse_count", thread.path("browse_count").asInt());
            items.add(0, item);
        }
        return list(items, call.queryInt("offset", 0), call.queryInt("limit", 20));
    }

    // ---- search, image: search finds the groups posts are written in by name; who follows whom (the @ list),
    // game roles (GameRole's keys, "role_name" and "role_id" matched by keyword), album pictures
    // (ImageFile's keys) by user.

    private final Map<Integer, List<Integer>> follows = new HashMap<>();
    private final List<ObjectNode> roles = new ArrayList<>();
    private final Map<Integer, List<ObjectNode>> albums = new HashMap<>();
    private final List<ObjectNode> reports = new ArrayList<>();
    private int nextAlbumImageId = 1;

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
        listOf(albums, userId).add(image);
        return image.get("id").asInt();
    }

    /** A user's album pictures, oldest first. */
    public synchronized List<ObjectNode> getAlbum(int userId) {
        return new ArrayList<>(listOf(albums, userId));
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
                : stype == 2 ? found(users.values(), query, "nickname") : found(threadGroups.values(), query, "name");
        ObjectNode answer = list(found, call.queryInt("offset", 0), call.queryInt("limit", 10));
        answer.set(key, answer.remove("data"));
        answer.put("found", !found.isEmpty());
        return answer;
    }

    /** SuggestResult: the names of the matches as terms, under the stype's key. */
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

    private ObjectNode album(int userId) throws HttpError {
        user(userId);
        List<ObjectNode> album = listOf(albums, userId);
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
        listOf(albums, call.session.userId).add(image);
        return image;
    }

    private ObjectNode deleteAlbumImage(Call call) throws HttpError {
        int id = Integer.parseInt(call.pathParam(1));
        for (Iterator<ObjectNode> i = listOf(albums, call.session.userId).iterator(); i.hasNext(); ) {
            if (i.next().path("id").asInt() == id) {
                i.remove();
                return okAnswer();
            }
        }
        throw new HttpError(404, "no album image " + id);
    }

    // roles: each user's bound roles (BindRoleInfo's keys), the current one first. Binding takes a
    // stored role by role_id and sid: unknown gives 1001, bound by another user 1002, a role stored
    // with "certify": true 1003 (friend certification first); rejected changes answer 1.

    private final Map<Integer, List<ObjectNode>> boundRoles = new HashMap<>();

    /** Binds a role (BindRoleInfo's keys) to a user as the current one, as if that user had bound it. */
    public synchronized void addBoundRole(int userId, Map<String, Object> fields) {
        listOf(boundRoles, userId).add(0, (ObjectNode) mapper.valueToTree(fields));
    }

    private ObjectNode bindRole(Call call) throws HttpError {
        ObjectNode role = null;
        for (ObjectNode stored : roles) {
            if (sameRole(stored, call.body)) {
                role = stored;
            }
        }
        if (role == null) {
            return codeAnswer(1001, "角色不存在");
        }
        for (Map.Entry<Integer, List<ObjectNode>> entry : boundRoles.entrySet()) {
            if (entry.getKey() != call.session.userId && indexOfRole(entry.getValue(), role) >= 0) {
                return codeAnswer(1002, "该角色已被其他账号绑定");
            }
        }
        if (role.path("certify").asBoolean()) {
            ObjectNode answer = codeAnswer(1003, "");
            answer.put("role_id", text(role, "role_id"));
            answer.put("sid", text(role, "sid"));
            return answer;
        }
        List<ObjectNode> bound = listOf(boundRoles, call.session.userId);
        int index = indexOfRole(bound, role);
        bound.add(0, index >= 0 ? bound.remove(index) : role);
        return okAnswer();
    }

    private ObjectNode switchRole(Call call) throws HttpError {
        List<ObjectNode> bound = listOf(boundRoles, call.session.userId);
        int index = indexOfRole(bound, call.body);
        if (index < 0) {
            return codeAnswer(1, "未绑定该角色");
        }
        bound.add(0, bound.remove(index));
        return okAnswer();
    }

    private ObjectNode unbindRole(Call call) throws HttpError {
        List<ObjectNode> bound = listOf(boundRoles, call.session.userId);
        int index = indexOfRole(bound, call.body);
        if (index < 0) {
            return codeAnswer(1, "未绑定该角色");
        }
        bound.remove(index);
        return okAnswer();
    }

    private static boolean sameRole(JsonNode a, JsonNode b) {
        return text(a, "role_id").equals(text(b, "role_id")) && text(a, "sid").equals(text(b, "sid"));
    }

    private static int indexOfRole(List<ObjectNode> list, JsonNode role) {
        for (int i = 0; i < list.size(); i++) {
            if (sameRole(list.get(i), role)) {
                return i;
            }
        }
        return -1;
    }

    private ObjectNode codeAnswer(int code, String message) {
        ObjectNode answer = okAnswer();
        answer.put("ret_code", code);
        answer.put("message", message);
        return answer;
    }

    // upload: the upload tokens the backend hands out (UploadConfig's keys) and the file host
    // FilePickerUploader posts pictures to (http://filepicker.example/<project>/file/new/: the raw
    // bytes, the token in Authorization). Both are served here: a token opens uploads to its project
    // (else 403), an empty file is refused (400), an upload is kept as a file (addFile) and answered
    // with {"url": its address}. The file host's name is reached through a SOCKS5 entry
    // (getSocksAddress) that carries every connection it is asked for to this server; a test routes
    // the name there (a hosts file for jdk.net.hosts.file and a ProxySelector).

    private static final String UPLOAD_PROJECT = "bluebox";
    private final Map<String, String> uploadTokens = new HashMap<>();
    private ServerSocket socks;

    /** A route whose handler reads the request's body itself (call.exchange), not as JSON. */
    private void rawRoute(String method, String path, Handler handler) {
        Route route = new Route(method, path, false, handler);
        route.raw = true;
        routes.add(route);
    }

    private ObjectNode fpToken(Call call) {
        String token = UUID.randomUUID().toString().replace("-", "");
        uploadTokens.put(token, UPLOAD_PROJECT);
        ObjectNode answer = mapper.createObjectNode();
        answer.put("token", token);
        answer.put("project_name", UPLOAD_PROJECT);
        return answer;
    }

    private ObjectNode newUpload(Call call) throws IOException, HttpError {
        String project = call.pathParam(1);
        String token = call.exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null || !project.equals(uploadTokens.get(token))) {
            throw new HttpError(403, "bad upload token");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(call.exchange.getRequestBody(), bytes);
        if (bytes.size() == 0) {
            throw new HttpError(400, "empty file");
        }
        ObjectNode answer = mapper.createObjectNode();
        answer.put("url", addFile(project + "/" + UUID.randomUUID(), bytes.toByteArray()));
        return answer;
    }

    /** The loopback address of the SOCKS5 entry (no authentication, CONNECT only); opened on first use. */
    public synchronized InetSocketAddress getSocksAddress() throws IOException {
        if (socks == null) {
            socks = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            daemon(() -> {
                while (true) {
                    Socket client = socks.accept();
                    daemon(() -> relay(client));
                }
            });
        }
        return (InetSocketAddress) socks.getLocalSocketAddress();
    }

    /** Answers one SOCKS5 CONNECT (whatever the address asked for), then carries the bytes both ways. */
    private void relay(Socket client) throws IOException {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), getPort())) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            in.readUnsignedByte();
            in.readFully(new byte[in.readUnsignedByte()]);
            // Picks no authentication whatever methods the client offered; a SOCKS5 server answers
            // 0xFF when none of the offered methods is acceptable.
            out.write(new byte[]{5, 0});
            byte[] head = new byte[4];
            in.readFully(head);
            in.readFully(new byte[head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte()]);
            in.readUnsignedShort();
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            daemon(() -> {
                copy(in, server.getOutputStream());
                server.shutdownOutput();
            });
            copy(server.getInputStream(), out);
        }
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // the connection ended
            }
        }, "backend-stub-socks");
        t.setDaemon(true);
        t.start();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
            out.flush();
        }
    }

    // other user: a role's overall score (OverallGameScore's keys) is stored by its role_id and sid;
    // a user's main role is their current bound role.

    private final Map<String, ObjectNode> roleScores = new HashMap<>();

    /** Puts a role's overall score (OverallGameScore's keys, with its "role_id" and "sid"). */
    public synchronized void putRoleScore(Map<String, Object> fields) {
        ObjectNode score = mapper.valueToTree(fields);
        roleScores.put(text(score, "role_id") + "/" + text(score, "sid"), score);
    }

    /** The user's current bound role as a one-item list, or an empty list when none is bound. */
    private ObjectNode mainRoles(Call call) throws HttpError {
        int userId = Integer.parseInt(call.pathParam(1));
        user(userId);
        List<ObjectNode> bound = listOf(boundRoles, userId);
        return list(bound.isEmpty() ? bound : bound.subList(0, 1), 0, 0);
    }

    private ObjectNode roleScore(Call call) throws HttpError {
        ObjectNode score = roleScores.get(call.query("role_id") + "/" + call.query("sid"));
        if (score == null) {
            throw new HttpError(404, "no score of role " + call.query("role_id"));
        }
        return score;
    }

    // chat: each user's IM account (accid, im_token) has its profile on the IM server (the IM SDK
    // stand-in's UserService): the nickname, the avatar and a "uid" extension, told again when the
    // user changes them. The users each user blocks are kept here, and their IM accounts are on the
    // blocker's IM blacklist (the stand-in's FriendService).

    private final Map<Integer, Set<Integer>> blocks = new HashMap<>();

    private void imProfile(ObjectNode user) {
        Map<String, Object> extension = new HashMap<>();
        extension.put("uid", user.get("id").asInt());
        UserService.putProfile(user.get("accid").asText(), user.path("nickname").asText(null), user.path("avatar").asText(null), extension);
    }

    /** The ids of the users a user blocks. */
    public synchronized Set<Integer> getBlocks(int userId) {
        return new LinkedHashSet<>(setOf(blocks, userId));
    }

    /** Blocks or unblocks the user "uid" sent, here and on the IM blacklist. */
    private ObjectNode block(Call call, boolean blocked) throws HttpError {
        ObjectNode other = user(call.body == null ? 0 : call.body.path("uid").asInt());
        Set<Integer> mine = setOf(blocks, call.session.userId);
        if (blocked) {
            mine.add(other.get("id").asInt());
        } else {
            mine.remove(other.get("id").asInt());
        }
        FriendService.setBlackListed(user(call.session.userId).get("accid").asText(), other.get("accid").asText(), blocked);
        return okAnswer();
    }
}
