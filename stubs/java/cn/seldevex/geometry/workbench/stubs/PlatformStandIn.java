/*
 * Stand-in for the platform service at www.workbench.example, a sign-in, billing and AI service
 * that can't be had here. It runs a device-code sign-in (authorize.php approves a user code as the
 * user's browser would), keeps tokens, an account balance and a ledger in memory, answers the AI
 * actions with plain results computed from the request and charges each to the ledger. Billing
 * answers unpaid: no order is credited unless a test adds it to PAID.
 */
package cn.seldevex.geometry.workbench.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlatformStandIn implements HttpHandler {
    /**
     * Orders the billing side has credited; empty unless a test adds one.
     */
    public static final Set<Long> PAID = ConcurrentHashMap.newKeySet();
    private static final long USER = 1001;
    private static final long PRICE = 1000;
    private final SecureRandom random = new SecureRandom();
    /** userCode -> deviceCode, and deviceCode -> approved flag. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> approved = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> tokens = new ConcurrentHashMap<>();
    private long balance = 5_000_000;
    private long entries;

    @Override
    public void handle(HttpExchange exchange) throws java.io.IOException {
        URI uri = exchange.getRequestURI();
        try {
            switch (uri.getPath()) {
                case "/desktop-ai/api.php" -> api(exchange);
                case "/desktop-ai/authorize.php" -> {
                    String code = query(uri, "code");
                    boolean known = code != null && codes.containsKey(code);
                    if (known) approved.put(codes.get(code), true);
                    page(exchange, known ? "已授权桌面端登录（" + code + "），可以回到应用。" : "授权码无效或已过期。");
                }
                case "/desktop-ai/account.php" -> page(exchange, "账户与充值");
                default -> StandInServer.send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            StandInServer.send(exchange, 400, "application/json", "{\"error\":{\"code\":\"bad_request\"}}");
        }
    }

    private void api(HttpExchange exchange) throws Exception {
        JSONObject body = new JSONObject(new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
        String action = body.getString("action");
        if (action.equals("device/start")) {
            String device = hex(32), user = hex(4).toUpperCase();
            codes.put(user, device);
            approved.put(device, false);
            json(exchange, 200, new JSONObject().put("deviceCode", device).put("userCode", user)
                .put("expiresIn", 300).put("interval", 3));
            return;
        }
        if (action.equals("device/poll")) {
            Boolean ok = approved.get(body.getString("deviceCode"));
            if (ok == null) { json(exchange, 200, new JSONObject().put("status", "expired")); return; }
            if (!ok) { json(exchange, 200, new JSONObject().put("status", "pending")); return; }
            approved.remove(body.getString("deviceCode"));
            String token = hex(32);
            tokens.put(token, new ArrayList<>());
            json(exchange, 200, new JSONObject().put("status", "approved").put("token", token)
                .put("expiresAt", Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString())
                .put("user", user()));
            return;
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        List<JSONObject> ledger = tokens.get(token);
        if (ledger == null) { json(exchange, 401, new JSONObject().put("error", new JSONObject().put("code", "unauthorized"))); return; }
        String requestId = String.valueOf(exchange.getRequestHeaders().getFirst("X-Request-Id"));
        if (!requestId.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) requestId = UUID.randomUUID().toString();
        switch (action) {
            case "account" -> json(exchange, 200, new JSONObject().put("user", user()).put("balanceMicros", balance)
                .put("reservedMicros", 0).put("currency", "CNY").put("service", new JSONObject().put("enabled", true)
                    .put("model", "stand-in-model").put("inputPrice", 2).put("cacheHitPrice", 1).put("outputPrice", 8)
                    .put("maxOutputTokens", 4096)));
            case "ledger" -> {
                JSONArray rows = new JSONArray();
                for (int i = Math.max(0, ledger.size() - 50); i < ledger.size(); i++) rows.put(ledger.get(i));
                json(exchange, 200, new JSONObject().put("currency", "CNY").put("entries", rows));
            }
            case "logout" -> {
                tokens.remove(token);
                json(exchange, 200, new JSONObject().put("ok", true));
            }
            case "recharge/status" -> {
                long order = body.getLong("orderId");
                json(exchange, 200, new JSONObject().put("orderId", order).put("credited", PAID.contains(order)));
            }
            case "chat", "plan", "plan/submit", "plan/status", "image-ggb/submit", "image-ggb/status", "image-ggb/artifact" -> {
                body.remove("action");
                JSONObject answer = action.equals("chat")
                    ? new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("message",
                        new JSONObject().put("role", "assistant").put("content", "收到：" + lastUserMessage(body)))))
                    : new JSONObject().put("action", action).put("received", body.names() == null ? new JSONArray() : body.names());
                charge(ledger, requestId, action);
                json(exchange, 200, answer);
            }
            default -> json(exchange, 400, new JSONObject().put("error", new JSONObject().put("code", "unknown_action")));
        }
    }

    static String lastUserMessage(JSONObject body) {
        JSONArray messages = body.optJSONArray("messages");
        String text = "";
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null && "user".equals(message.optString("role"))) text = message.optString("content");
        }
        return text;
    }

    private synchronized void charge(List<JSONObject> ledger, String requestId, String action) throws Exception {
        balance -= PRICE;
        ledger.add(new JSONObject().put("id", ++entries).put("type", "charge").put("amountMicros", -PRICE)
            .put("balanceMicros", balance).put("createdAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
            .put("requestId", requestId).put("model", "stand-in-model").put("description", action)
            .put("usage", new JSONObject().put("prompt_tokens", 10).put("completion_tokens", 5).put("total_tokens", 15)));
    }

    private static JSONObject user() throws Exception {
        return new JSONObject().put("id", USER).put("name", "示例教师");
    }

    private String hex(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b));
        return out.toString();
    }

    static String query(URI uri, String name) {
        String query = uri.getQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static void page(HttpExchange exchange, String text) throws java.io.IOException {
        StandInServer.send(exchange, 200, "text/html; charset=utf-8",
            "<!doctype html><meta charset=utf-8><p>" + text + "</p>");
    }

    static void json(HttpExchange exchange, int status, JSONObject value) throws java.io.IOException {
        StandInServer.send(exchange, status, "application/json", value.toString());
    }
}
