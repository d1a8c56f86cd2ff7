// A plain in-memory stand-in for the game's server (not the real thing), used by the example and
// the tests because the real server can't be had here. Listens on 127.0.0.1 only.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class GameServer {

    private static final int KIND_ACCOUNT = 0;
    private static final int KIND_GUEST = 1;
    private static final int KIND_FACEBOOK = 2;

    private final String appId;
    private final String appKey;
    private HttpServer server;
    private ExecutorService executor;

    // Test controls
    private int wflag = 0;
    private String helperPackage = "";
    private boolean acceptingPayments = true;

    // What the SDK sent
    private final Map<String, Integer> counts = new HashMap<String, Integer>();
    private final Map<String, JSONObject> lastRequests = new HashMap<String, JSONObject>();

    // Users
    private final Map<String, User> usersByUid = new HashMap<String, User>();
    private final Map<String, User> accounts = new HashMap<String, User>();       // real account names
    private final Map<String, User> generatedNames = new HashMap<String, User>(); // "guest"/"fb" + uid
    private final Map<String, User> guestsByKey = new HashMap<String, User>();    // userType + ":" + nuid
    private final Map<String, String> sidOwners = new HashMap<String, String>();  // sid -> uid
    private final Set<String> handedOutUids = new HashSet<String>();
    private final List<String> mailsSent = new ArrayList<String>();
    private long nextUid = 100001;

    // Payments
    private final Map<String, String> ordersByToken = new HashMap<String, String>();
    private final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
    private long nextOrder = 1;

    private static class User {
        String uid;
        int kind;
        String account;       // real account name, null for an unbound guest/Facebook user
        String password;
        String email;
        String generatedName; // guest/Facebook users only
        String sid;           // current sid
    }

    public GameServer(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    /** Binds 127.0.0.1 on a free port and returns "http://127.0.0.1:PORT". */
    public synchronized String start() throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-game-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleExchange(exchange);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        HttpServer s;
        ExecutorService e;
        synchronized (this) {
            s = server;
            e = executor;
            server = null;
            executor = null;
        }
        if (s != null) {
            s.stop(0);
        }
        if (e != null) {
            e.shutdownNow();
        }
    }

    public synchronized void setTopUpHelper(int wflag, String helperPackage) {
        this.wflag = wflag;
        this.helperPackage = helperPackage == null ? "" : helperPackage;
    }

    public synchronized void setAcceptingPayments(boolean accepting) {
        this.acceptingPayments = accepting;
    }

    public synchronized int requestCount(String path) {
        Integer n = counts.get(path);
        return n == null ? 0 : n;
    }

    /** Parsed body of the last request to path (a copy), or null. */
    public synchronized JSONObject lastRequest(String path) {
        JSONObject body = lastRequests.get(path);
        return body == null ? null : body.clone();
    }

    // ---- HTTP plumbing ----

    private void handleExchange(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            int code;
            JSONObject reply;
            synchronized (this) {
                Integer n = counts.get(path);
                counts.put(path, n == null ? 1 : n + 1);
                JSONObject body = parse(text);
                lastRequests.put(path, body);
                if (!isKnownPath(path)) {
                    code = 404;
                    reply = null;
                } else if (!"POST".equals(exchange.getRequestMethod())) {
                    code = 405;
                    reply = null;
                } else if (body == null) {
                    code = 400;
                    reply = null;
                } else {
                    code = 200;
                    reply = dispatch(path, body);
                }
            }
            if (reply == null) {
                exchange.sendResponseHeaders(code, -1);
            } else {
                byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject parse(String text) {
        try {
            return JSON.parseObject(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isKnownPath(String path) {
        return "/init".equals(path) || "/a/regp".equals(path) || "/a/regf".equals(path)
                || "/a/login".equals(path) || "/a/guest".equals(path) || "/a/changepwd".equals(path)
                || "/a/resetpwd".equals(path) || "/a/guestbd".equals(path) || "/verifySid".equals(path)
                || "/move".equals(path) || "/p/google".equals(path);
    }

    private JSONObject dispatch(String path, JSONObject body) {
        if (!appId.equals(str(body, "appId"))) {
            return error("90001", "unknown appId");
        }
        if (!signOk(body)) {
            return error("90002", "bad sign");
        }
        if ("/init".equals(path)) {
            return init();
        } else if ("/a/regp".equals(path)) {
            return handOutUid();
        } else if ("/a/regf".equals(path)) {
            return register(body);
        } else if ("/a/login".equals(path)) {
            return login(body);
        } else if ("/a/guest".equals(path)) {
            return guest(body);
        } else if ("/a/changepwd".equals(path)) {
            return changePassword(body);
        } else if ("/a/resetpwd".equals(path)) {
            return resetPassword(body);
        } else if ("/a/guestbd".equals(path)) {
            return bindGuest(body);
        } else if ("/verifySid".equals(path)) {
            return verifySid(body);
        } else if ("/move".equals(path)) {
            return move(body);
        } else {
            return googlePay(body);
        }
    }

    // ---- signing ----

    private boolean signOk(JSONObject body) {
        String sign = str(body, "sign");
        if (sign.length() == 0) {
            return false;
        }
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (Map.Entry<String, Object> e : body.entrySet()) {
            if (!"sign".equals(e.getKey())) {
                sorted.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
            }
        }
        StringBuilder source = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (source.length() > 0) {
                source.append('&');
            }
            source.append(e.getKey()).append('=').append(e.getValue());
        }
        return md5(source + "||" + appKey).equals(sign);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- endpoints ----

    private JSONObject init() {
        JSONObject r = ok();
        r.put("packagename", helperPackage);
        r.put("wflag", wflag);
        return r;
    }

    private JSONObject handOutUid() {
        String uid = newUid();
        handedOutUids.add(uid);
        JSONObject r = ok();
        r.put("uid", uid);
        return r;
    }

    private JSONObject register(JSONObject body) {
        String account = str(body, "account");
        String password = str(body, "password");
        if (account.length() == 0 || password.length() == 0) {
            return error("90003", "account and password required");
        }
        if (nameTaken(account)) {
            return error("91008", "account exists");
        }
        String uid = str(body, "uid");
        if (!handedOutUids.remove(uid)) {
            uid = newUid();
        }
        User u = new User();
        u.uid = uid;
        u.kind = KIND_ACCOUNT;
        u.account = account;
        u.password = password;
        u.email = str(body, "email");
        usersByUid.put(uid, u);
        accounts.put(account, u);
        JSONObject r = ok();
        r.put("uid", u.uid);
        r.put("sid", newSid(u));
        r.put("account", u.account);
        return r;
    }

    private JSONObject login(JSONObject body) {
        User u = accounts.get(str(body, "account"));
        if (u == null) {
            return error("41005", "no such account");
        }
        if (!u.password.equals(str(body, "password"))) {
            return error("91004", "wrong password");
        }
        JSONObject r = ok();
        r.put("uid", u.uid);
        r.put("sid", newSid(u));
        r.put("account", u.account);
        return r;
    }

    private JSONObject guest(JSONObject body) {
        String userType = str(body, "userType");
        String nuid = str(body, "nuid");
        String nsid = str(body, "nsid");
        int kind;
        if ("1".equals(userType)) {
            if (nuid.length() == 0) {
                return error("90003", "device id required");
            }
            kind = KIND_GUEST;
        } else if ("2".equals(userType)) {
            if (nuid.length() == 0 || nsid.length() == 0) {
                return error("90003", "facebook id and token required");
            }
            kind = KIND_FACEBOOK;
        } else {
            return error("90003", "unknown userType");
        }
        String key = userType + ":" + nuid;
        User u = guestsByKey.get(key);
        if (u == null) {
            u = new User();
            u.uid = newUid();
            u.kind = kind;
            u.generatedName = (kind == KIND_GUEST ? "guest" : "fb") + u.uid;
            usersByUid.put(u.uid, u);
            generatedNames.put(u.generatedName, u);
            guestsByKey.put(key, u);
        }
        boolean bound = u.account != null;
        JSONObject r = ok();
        r.put("account", bound ? u.account : u.generatedName);
        r.put("flag", bound ? "1" : "0");
        r.put("uid", u.uid);
        r.put("sid", newSid(u));
        return r;
    }

    private JSONObject changePassword(JSONObject body) {
        User u = accounts.get(str(body, "account"));
        if (u == null) {
            return error("41005", "no such account");
        }
        String oldPassword = str(body, "password");
        String newPassword = str(body, "nPassword");
        if (!u.password.equals(oldPassword)) {
            return error("41001", "old password wrong");
        }
        if (oldPassword.equals(newPassword)) {
            return error("41002", "new password same as old");
        }
        if (newPassword.length() == 0) {
            return error("90003", "new password required");
        }
        u.password = newPassword;
        return ok();
    }

    private JSONObject resetPassword(JSONObject body) {
        User u = accounts.get(str(body, "account"));
        if (u == null) {
            return error("41005", "no such account");
        }
        String email = str(body, "email").trim();
        if (u.email == null || u.email.length() == 0 || !u.email.trim().equalsIgnoreCase(email)) {
            return error("41006", "e-mail is not the account's");
        }
        mailsSent.add(u.account + " " + u.email);
        return ok();
    }

    private JSONObject bindGuest(JSONObject body) {
        User u = usersByUid.get(str(body, "uid"));
        if (u == null || u.kind == KIND_ACCOUNT) {
            return error("41005", "not a guest or facebook user");
        }
        if (u.account != null) {
            return error("41007", "already bound");
        }
        String account = str(body, "account");
        String password = str(body, "password");
        if (account.length() == 0 || password.length() == 0) {
            return error("90003", "account and password required");
        }
        if (nameTaken(account)) {
            return error("91008", "account exists");
        }
        u.account = account;
        u.password = password;
        u.email = str(body, "email");
        accounts.put(account, u);
        JSONObject r = ok();
        r.put("uid", u.uid);
        r.put("sid", newSid(u));
        return r;
    }

    private JSONObject verifySid(JSONObject body) {
        String sid = str(body, "sid");
        String uid = sidOwners.get(sid);
        User u = uid == null ? null : usersByUid.get(uid);
        if (u == null || !sid.equals(u.sid)) {
            return error("91010", "sid not valid");
        }
        JSONObject r = ok();
        r.put("uid", u.uid);
        return r;
    }

    private JSONObject move(JSONObject body) {
        if (!usersByUid.containsKey(str(body, "uid"))) {
            return error("41005", "no such user");
        }
        JSONArray data = new JSONArray();
        data.add(menuItem("1", "/webpay"));
        data.add(menuItem("2", "/service"));
        JSONObject r = new JSONObject(true);
        r.put("status", 1);
        r.put("data", data);
        return r;
    }

    private static JSONObject menuItem(String id, String url) {
        JSONObject item = new JSONObject(true);
        item.put("ID", id);
        item.put("url", url);
        return item;
    }

    private JSONObject googlePay(JSONObject body) {
        if (!acceptingPayments) {
            return error("98003", "payments not accepted now");
        }
        String uid = str(body, "uid");
        if (!usersByUid.containsKey(uid)) {
            return error("41005", "no such user");
        }
        JSONObject purchase;
        try {
            byte[] raw = Base64.getMimeDecoder().decode(str(body, "receiptData"));
            purchase = JSON.parseObject(new String(raw, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            purchase = null;
        }
        String orderId = purchase == null ? "" : str(purchase, "orderId");
        String token = purchase == null ? "" : str(purchase, "purchaseToken");
        if (orderId.length() == 0 || token.length() == 0) {
            return error("98001", "bad receipt");
        }
        String serverOrderId = ordersByToken.get(token);
        if (serverOrderId == null) {
            serverOrderId = "YR" + (nextOrder++);
            ordersByToken.put(token, serverOrderId);
            JSONObject order = new JSONObject(true);
            order.put("uid", uid);
            order.put("cpOrderId", str(body, "cpOrderId"));
            order.put("ext", str(body, "ext"));
            order.put("purchase", purchase);
            orders.put(serverOrderId, order);
        }
        JSONObject r = ok();
        r.put("msg", serverOrderId);
        return r;
    }

    // ---- helpers ----

    private boolean nameTaken(String name) {
        return accounts.containsKey(name) || generatedNames.containsKey(name);
    }

    private String newUid() {
        String uid;
        do {
            uid = String.valueOf(nextUid++);
        } while (usersByUid.containsKey(uid) || handedOutUids.contains(uid));
        return uid;
    }

    private String newSid(User u) {
        String sid = UUID.randomUUID().toString();
        u.sid = sid;
        sidOwners.put(sid, u.uid);
        return sid;
    }

    private static String str(JSONObject body, String key) {
        Object v = body.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static JSONObject ok() {
        JSONObject r = new JSONObject(true);
        r.put("status", "0");
        return r;
    }

    private static JSONObject error(String status, String msg) {
        JSONObject r = new JSONObject(true);
        r.put("status", status);
        r.put("msg", msg);
        return r;
    }
}
