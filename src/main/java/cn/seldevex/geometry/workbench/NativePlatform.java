/*
 * Runs a desktop sign-in to a remote platform service through a device-code flow, stores the mode
 * and a sealed token in the vault, and checks every authenticated request against a generation
 * counter and an owner id. Callers come in through state, request, outbox and checkPageOrder.
 * Network calls run outside the monitor, while state checks and changes run under
 * synchronized(this), and each result is checked again after the call returns. Any change that
 * should void in-flight work increments generation, so callers holding an old value fail in owner
 * or checkCustom. State changes are pushed to Host.changed as snapshots, and Host.open gets page
 * tickets that page() later validates.
 */
package cn.seldevex.geometry.workbench;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

final class NativePlatform {

    /**
     * Every call in this class passes a 15000 ms timeout and a 1 MiB response limit, except
     * request(), which passes through the caller's values.
     */
    interface Poster {
        NativeHttp.Response post(String action, JSONObject body, String authorization, String requestId,
                String client, int timeoutMs, int responseLimit) throws Exception;
    }

    /**
     * invalidate is called whenever invalidate() increments generation, and changed receives a
     * fresh snapshot after each visible state change.
     */
    interface Host {
        void open(String ticket) throws Exception;

        void changed(JSONObject state);

        void resetCookies() throws Exception;

        void invalidate();
    }

    /**
     * The ticket is a random UUID that page() must match exactly. Login pages carry the binding
     * and an expiry, while account pages carry a null binding, 0 as expiry and the owner's user
     * id.
     */
    static final class Page {
        final String ticket = UUID.randomUUID().toString();
        final String url;
        final String binding;
        final long expiresAt;
        final long generation;
        final long owner;

        Page(String url, String binding, long expiresAt, long generation, long owner) {
            this.url = url;
            this.binding = binding;
            this.expiresAt = expiresAt;
            this.generation = generation;
            this.owner = owner;
        }

        /**
         * True only for the authorization page built in login(), because account pages are created
         * with a null binding.
         */
        boolean login() {
            return binding != null;
        }
    }

    /**
     * Holds the token, its expiry in epoch milliseconds and the user id that authenticated calls
     * must match.
     */
    private static final class Session {
        final String token;
        final long expiry;
        final long owner;

        Session(String token, long expiry, long owner) {
            this.token = token;
            this.expiry = expiry;
            this.owner = owner;
        }
    }

    /**
     * Tracks one device-code sign-in, whose status goes from starting to pending and then to
     * approved, denied or expired. After each network call the code compares its identity with the
     * attempt field, so a replaced or cancelled attempt is ignored.
     */
    private static final class Attempt {
        String binding;
        String status = "starting";
        String userCode = "";
        String device = "";
        long expiresAt;
        long interval;
        /**
         * interval and nextPoll are in milliseconds, and poll() does nothing until the clock
         * reaches nextPoll.
         */
        long nextPoll;
        /**
         * Set while a poll request is in flight so that a second poll for the same attempt returns
         * early.
         */
        boolean polling;
    }

    private final NativeVault vault;
    private final Poster post;
    private final Host host;
    private final NativeOutbox outbox;
    private String mode = "platform";
    /**
     * Holds the sealed session string as persisted, or empty when signed out; save() writes it
     * back on mode changes so the stored session survives them.
     */
    private String cipher = "";
    /**
     * When set, the next login or logout asks the host to clear browser cookies. It is persisted
     * and cleared only after the clearing succeeds.
     */
    private boolean cookieReset;
    private JSONObject account;
    private Session session;
    private Attempt attempt;
    private Page page;
    /**
     * Seeded from the clock, then only ever incremented.
     */
    private long generation = System.currentTimeMillis();
    private boolean disposed;
    private boolean loggingOut;
    private boolean clearing;
    private String message = "";
    /**
     * Numbers refresh() calls so that only the latest one may store its account result;
     * invalidate() also increments it to void all outstanding refreshes.
     */
    private long accountRequest;

    NativePlatform(NativeVault vault, Poster post, Host host) {
        this.vault = vault;
        this.post = post;
        this.host = host;
        outbox = new NativeOutbox(vault);
        // Reads at most 1 MiB of persisted state; with nothing stored, the defaults above
        // stay in place.
        String raw = vault.read("platform-state", NativePolicy.MIB);
        if (raw == null) return;
        JSONObject state = NativeJson.parse(raw);
        // Any stored mode other than custom falls back to platform.
        mode = "custom".equals(state.optString("mode")) ? "custom" : "platform";
        cookieReset = state.optBoolean("cookieReset");
        cipher = state.optString("session", "");
        if (cipher.isEmpty()) return;
        try {
            // The vault unseals with the endpoint as context. The token must match SECRET and the
            // unsealed record must name the same endpoint, or a Failure is thrown.
            JSONObject secret = NativeJson.parse(
                    vault.unseal(NativePolicy.API, cipher));
            String token = secret.getString("token");
            NativePolicy.need(NativePolicy.SECRET.matcher(token).matches() &&
                    NativePolicy.API.equals(secret.optString("endpoint")),
                    "服务返回的数据无效");
            long expiry = NativeJson.count(secret, "expiresAt");
            JSONObject user = NativePlatformProtocol.user(secret.optJSONObject("user"), token);
            // An expired stored session stays in cipher but is not loaded, so the user starts out
            // unauthenticated.
            if (expiry > System.currentTimeMillis()) {
                account = NativeJson.obj("user", user);
                session = new Session(token, expiry, user.getLong("id"));
            }
        } catch (Exception ignored) {
            cookieReset = true;
            message = "无法读取本机登录凭据，请重新登录";
        }
    }

    /**
     * All three fields are written together, so callers pass the current values of the fields they
     * do not change.
     */
    private void save(String nextMode, String nextSession, boolean reset) {
        vault.write("platform-state", NativeJson.obj(
                "mode", nextMode,
                "session", nextSession,
                "cookieReset", reset).toString());
    }

    synchronized long generation() {
        return generation;
    }

    /**
     * Throws unless the object is not disposed, the caller's generation is still current and the
     * mode is custom; allowAuth waives only the mode check.
     */
    synchronized void checkCustom(long expectedGeneration, boolean allowAuth) {
        NativePolicy.need(!disposed && generation == expectedGeneration &&
                (allowAuth || "custom".equals(mode)), "AI 服务模式已变更，请重试");
    }

    synchronized JSONObject snapshot() {
        // Authentication is judged against the clock at call time, so a session past its expiry
        // reads false even before expire() clears it.
        boolean authed = session != null && session.expiry > System.currentTimeMillis();
        JSONObject out = NativeJson.obj(
                "mode", mode,
                "authenticated", authed,
                "generation", generation,
                "accountUrl", NativePolicy.ACCOUNT);
        try {
            if (authed && account != null) {
                // Account keys are merged into the top level and can overwrite the fixed fields
                // above.
                Iterator<String> keys = account.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    out.put(key, account.get(key));
                }
            }
            if (attempt != null) {
                JSONObject login = NativeJson.obj("status", attempt.status);
                // A userCode and expiresAt appear only once the start request has filled them in,
                // so a starting attempt shows its status alone.
                if (!attempt.userCode.isEmpty()) {
                    login.put("userCode", attempt.userCode)
                            .put("expiresAt", attempt.expiresAt);
                }
                out.put("login", login);
            }
            if (!message.isEmpty()) out.put("message", message);
        } catch (Exception e) {
            throw new NativePolicy.Failure("服务返回的数据无效");
        }
        return out;
    }

    private void publish() {
        host.changed(snapshot());
    }

    private void invalidate() {
        generation += 1L;
        accountRequest += 1L;
        host.invalidate();
    }

    /**
     * Caller must hold the lock. Clears an expired session entirely and marks a pending attempt
     * whose deadline has passed as expired.
     */
    private void expire() {
        if (session != null && session.expiry <= System.currentTimeMillis()) {
            invalidateSession("平台 AI 登录已过期，请重新登录");
        }
        if (attempt != null && "pending".equals(attempt.status) &&
                attempt.expiresAt <= System.currentTimeMillis()) {
            finishAttempt(attempt, "expired", "授权已过期，请重新登录");
        }
    }

    /**
     * Memory is cleared and published before the vault is touched. save() runs even if
     * forgetSession fails, and that failure is rethrown only after the empty session and the reset
     * flag are persisted.
     */
    private void invalidateSession(String nextMessage) {
        cipher = "";
        account = null;
        session = null;
        attempt = null;
        page = null;
        message = nextMessage;
        cookieReset = true;
        invalidate();
        publish();
        NativePolicy.Failure failure = null;
        try {
            vault.forgetSession();
        } catch (NativePolicy.Failure e) {
            failure = e;
        }
        save(mode, "", true);
        if (failure != null) throw failure;
    }

    /**
     * Does nothing unless expected is still the current attempt. The attempt object is kept so
     * snapshots can show its final status, while the device code, binding and page are dropped.
     * Generation increments but host.invalidate and accountRequest are left alone.
     */
    private void finishAttempt(Attempt expected, String status, String nextMessage) {
        if (expected != attempt) return;
        expected.status = status;
        expected.device = "";
        expected.binding = null;
        page = null;
        message = nextMessage;
        generation += 1L;
        publish();
    }

    synchronized Page page(String ticket) {
        // Because finishAttempt and invalidate increment generation, tickets issued before any
        // such change stop resolving here.
        if (page == null || disposed || !page.ticket.equals(ticket) ||
                page.generation != generation) return null;
        // Only login pages expire on their own; account pages carry 0 and are checked only for
        // ticket and generation.
        if (page.login() && page.expiresAt <= System.currentTimeMillis()) return null;
        return page;
    }

    synchronized void pageClosed(String ticket) {
        if (page == null || !page.ticket.equals(ticket)) return;
        boolean login = page.login();
        page = null;
        // Closing a login page cancels the sign-in, whereas closing an account page only forgets
        // the page.
        if (login) {
            attempt = null;
            message = "";
            invalidate();
            publish();
        }
    }

    /**
     * Final: state() rejects every later command, and the increment voids in-flight checks.
     */
    synchronized void dispose() {
        disposed = true;
        attempt = null;
        page = null;
        generation += 1L;
    }

    /**
     * Produces two lowercase digits per byte, high nibble first. For example, byte -1 masks to 255
     * and gives "ff", so 32 bytes yield 64 characters.
     */
    private static String hex(byte[] bytes) {
        final char[] digits = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            out[i * 2] = digits[value >>> 4];
            out[i * 2 + 1] = digits[value & 15];
        }
        return new String(out);
    }

    private static String internalId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Unauthenticated call with an empty token and a fresh request id; a status outside 200..299
     * throws with the status in the message.
     */
    private JSONObject internal(String action, JSONObject body, String token, String client)
            throws Exception {
        NativeHttp.Response response = post.post(action, body,
                token, internalId(), client, 15000, NativePolicy.MIB);
        NativePolicy.need(response.status >= 200 && response.status < 300,
                "平台服务返回 HTTP " + response.status);
        return NativeJson.parse(response.body);
    }

    /**
     * Dispatches UI commands. Every command except logout first clears expired state, so logout
     * still sees and revokes an expired session.
     */
    Object state(String command, JSONObject argument) throws Exception {
        synchronized (this) {
            NativePolicy.need(!disposed, "课件窗口已关闭");
            if (!"logout".equals(command)) expire();
        }
        switch (command) {
            case "status":
                return refresh();
            case "poll":
                return poll();
            case "login":
                return login();
            case "setMode":
                synchronized (this) {
                    String next = argument.optString("mode");
                    NativePolicy.need("custom".equals(next) || "platform".equals(next),
                            "请选择有效的 AI 服务模式");
                    // Choosing the current mode is a no-op. A real switch persists the new mode
                    // with the existing sealed session, drops any attempt and page, and voids
                    // in-flight work.
                    if (!mode.equals(next)) {
                        save(next, cipher, cookieReset);
                        mode = next;
                        attempt = null;
                        page = null;
                        message = "";
                        invalidate();
                        publish();
                    }
                    return snapshot();
                }
            case "cancelLogin":
                synchronized (this) {
                    // An approved attempt is kept only for snapshots and has no sign-in to cancel.
                    if (attempt != null && !"approved".equals(attempt.status)) {
                        attempt = null;
                        // Only a login page is dropped; an open account page keeps its ticket.
                        if (page != null && page.login()) page = null;
                        message = "";
                        invalidate();
                        publish();
                    }
                    return snapshot();
                }
            case "logout":
                return logout();
            case "ledger": {
                long expectedGeneration;
                long owner;
                // The generation and owner captured here are checked again by authenticated()
                // before and after the request.
                synchronized (this) {
                    NativePolicy.need(session != null, "请先登录平台 AI");
                    expectedGeneration = generation;
                    owner = session.owner;
                }
                JSONObject response = authenticated(expectedGeneration, owner, "ledger",
                        NativeJson.obj("ledgerVersion", 2), internalId(), 15000, NativePolicy.MIB);
                return NativePlatformProtocol.ledger(success(response), "");
            }
            case "openAccount": {
                Page accountPage;
                synchronized (this) {
                    NativePolicy.need(session != null, "请先登录平台 AI");
                    // An existing account page is reused so its ticket stays valid, while a login
                    // page is replaced.
                    if (page == null || page.login()) {
                        page = new Page(NativePolicy.ACCOUNT +
                                "?desktop_uid=" + session.owner, null, 0L, generation, session.owner);
                    }
                    accountPage = page;
                }
                host.open(accountPage.ticket);
                return Boolean.TRUE;
            }
            default:
                throw new NativePolicy.Failure("未知的平台操作");
        }
    }

    /**
     * Returns a snapshot at once when signed out. Otherwise the response is stored only if no
     * newer refresh has started, generation is unchanged and a session still exists. Request
     * errors become the message under the same freshness check and are not rethrown.
     */
    private JSONObject refresh() throws Exception {
        long expectedGeneration;
        long owner;
        long request;
        synchronized (this) {
            if (session == null) return snapshot();
            expectedGeneration = generation;
            owner = session.owner;
            request = ++accountRequest;
        }
        try {
            JSONObject response = authenticated(expectedGeneration, owner, "account",
                    NativeJson.obj(), internalId(), 15000, NativePolicy.MIB);
            JSONObject body = success(response);
            synchronized (this) {
                if (request == accountRequest && generation == expectedGeneration && session != null) {
                    account = NativePlatformProtocol.account(body, session.token, owner);
                    message = "";
                    publish();
                }
            }
        } catch (Exception e) {
            synchronized (this) {
                if (request == accountRequest && expectedGeneration == generation) {
                    message = safe(e);
                    publish();
                }
            }
        }
        return snapshot();
    }

    /**
     * Only Failure messages reach the user; any other exception becomes generic text so internal
     * details are not shown.
     */
    private static String safe(Exception e) {
        return e instanceof NativePolicy.Failure ? e.getMessage() : "平台操作失败，请稍后重试";
    }

    /**
     * A no-op unless a reset is pending. A second concurrent caller is rejected rather than
     * queued. If the host fails, the flag stays set for the next attempt, and clearing is always
     * released.
     */
    private void resetCookies() throws Exception {
        synchronized (this) {
            if (!cookieReset) return;
            NativePolicy.need(!clearing, "正在清理网页登录状态，请稍后重试");
            clearing = true;
        }
        try {
            host.resetCookies();
            synchronized (this) {
                save(mode, cipher, false);
                cookieReset = false;
            }
        } finally {
            synchronized (this) {
                clearing = false;
            }
        }
    }

    /**
     * Starts or reopens a device-code sign-in. The network work runs outside the lock, and any
     * cancellation in the meantime is detected by comparing attempts.
     */
    private JSONObject login() throws Exception {
        synchronized (this) {
            NativePolicy.need(!loggingOut, "正在退出账号，请稍后重试");
        }
        // Runs before any mode or session check, so a pending cookie reset is carried out even
        // when login is then refused.
        resetCookies();
        Page openPage;
        Attempt current;
        synchronized (this) {
            NativePolicy.need(!disposed && !loggingOut && "platform".equals(mode),
                    "请稍后在平台 AI 模式登录");
            // Already signed in, or a start request already in flight: a snapshot is returned
            // without creating a new attempt.
            if (session != null) return snapshot();
            if (attempt != null && "starting".equals(attempt.status)) return snapshot();
            // When a page is already open, it is shown again instead of a new attempt being
            // started.
            openPage = page;
            if (openPage == null) {
                // The vault is checked before an attempt exists, so an unavailable vault throws
                // without changing state.
                vault.assertAvailable();
            }
            if (openPage == null) {
                attempt = new Attempt();
                message = "";
                invalidate();
                publish();
            }
            current = attempt;
        }
        if (openPage != null) {
            host.open(openPage.ticket);
            return snapshot();
        }
        try {
            // 32 random bytes become a 64-character hex binding. Only the SHA-256 of its ASCII
            // bytes is sent, and the binding itself stays on the attempt and the login page.
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            String binding = hex(random);
            String hash = hex(MessageDigest.getInstance("SHA-256")
                    .digest(binding.getBytes(StandardCharsets.US_ASCII)));
            JSONObject response = internal("device/start",
                    NativeJson.obj("browserBindingHash", hash), "", "login-start");
            String device = NativeJson.string(response, "deviceCode", 64);
            String userCode = NativeJson.string(response, "userCode", 8);
            long expiresIn = NativeJson.count(response, "expiresIn");
            long interval = NativeJson.count(response, "interval");
            // Accepts only a deviceCode matching SECRET, an eight-character uppercase hex user
            // code, an expiry of 1..600 s and an interval of 3..60 s. For example, expiresIn 300
            // and interval 5 give expiresAt = now + 300000 and a first poll 5000 ms later.
            NativePolicy.need(NativePolicy.SECRET.matcher(device).matches() &&
                    userCode.matches("[A-F0-9]{8}") &&
                    expiresIn >= 1 && expiresIn <= 600 &&
                    interval >= 3 && interval <= 60, "服务返回的数据无效");
            synchronized (this) {
                // The attempt was cancelled or replaced while the start request ran, so the
                // response is discarded.
                if (attempt != current) return snapshot();
                current.binding = binding;
                current.device = device;
                current.status = "pending";
                current.userCode = userCode;
                current.expiresAt = System.currentTimeMillis() + expiresIn * 1000L;
                current.interval = interval * 1000L;
                current.nextPoll = System.currentTimeMillis() + current.interval;
                // Login pages take owner 0 and the current generation, and the snapshot is
                // published before the host opens the page.
                page = new Page(NativePolicy.AUTHORIZE + "?code=" + userCode,
                        binding, current.expiresAt, generation, 0L);
                openPage = page;
                publish();
            }
            host.open(openPage.ticket);
            return snapshot();
        } catch (Exception e) {
            // A failure marks the still-current attempt as denied with a safe message and is then
            // rethrown to the caller.
            synchronized (this) {
                if (attempt != current) return snapshot();
                finishAttempt(current, "denied", safe(e));
            }
            throw e;
        }
    }

    /**
     * Polls at most once per interval. It returns a snapshot unless the attempt is pending, not
     * already polling and due. nextPoll advances before the request, so a failed poll still waits
     * a full interval.
     */
    private JSONObject poll() throws Exception {
        Attempt current;
        String device;
        synchronized (this) {
            expire();
            current = attempt;
            if (current == null || !"pending".equals(current.status) || current.polling ||
                    System.currentTimeMillis() < current.nextPoll) return snapshot();
            device = current.device;
            current.polling = true;
            current.nextPoll = System.currentTimeMillis() + current.interval;
        }
        try {
            JSONObject response = internal("device/poll",
                    NativeJson.obj("deviceCode", device), "", "login-poll");
            String status = response.optString("status");
            if ("approved".equals(status)) {
                approve(current, response);
                return snapshot();
            }
            synchronized (this) {
                if (attempt != current) return snapshot();
                if ("denied".equals(status)) {
                    finishAttempt(current, "denied", "已拒绝授权，可以重新登录");
                } else if ("expired".equals(status)) {
                    finishAttempt(current, "expired", "授权已过期，请重新登录");
                } else {
                    // Any status other than approved, denied, expired or pending throws here, is
                    // caught below and shown as a message while the attempt stays pending.
                    NativePolicy.need("pending".equals(status), "服务返回的数据无效");
                }
            }
        } catch (Exception e) {
            // Errors do not end the attempt, so later polls retry until the deadline passes or the
            // server answers.
            synchronized (this) {
                if (attempt == current) {
                    message = safe(e);
                    publish();
                }
            }
        } finally {
            synchronized (this) {
                current.polling = false;
            }
        }
        return snapshot();
    }

    /**
     * The token, its future expiry and a user object free of the binding and device code are
     * checked before locking. The session is stored only if the attempt is still current and
     * pending, unexpired and not disposed. In every other case stored stays false and finally
     * revokes the token.
     */
    private void approve(Attempt current, JSONObject response) throws Exception {
        String token = NativeJson.string(response, "token", 64);
        NativePolicy.need(NativePolicy.SECRET.matcher(token).matches(), "服务返回的数据无效");
        boolean stored = false;
        try {
            long expiresAt = NativePolicy.expiry(
                    NativeJson.string(response, "expiresAt", 64));
            NativePolicy.need(expiresAt > System.currentTimeMillis(), "服务返回的数据无效");
            JSONObject user = NativePlatformProtocol.user(response.optJSONObject("user"), token);
            NativeJson.checkSecrets(user, current.binding, current.device);
            synchronized (this) {
                if (attempt != current || disposed || !"pending".equals(current.status)) return;
                if (current.expiresAt <= System.currentTimeMillis()) {
                    return;
                }
                // Sealing and saving come before the in-memory fields change, so a vault failure
                // leaves no session behind and leads to revocation.
                String sealed = vault.seal(NativePolicy.API,
                        NativeJson.obj("endpoint", NativePolicy.API,
                                "token", token, "expiresAt", expiresAt, "user", user).toString());
                save(mode, sealed, cookieReset);
                cipher = sealed;
                session = new Session(token, expiresAt, user.getLong("id"));
                account = NativeJson.obj("user", user);
                stored = true;
                finishAttempt(current, "approved", "");
            }
            // refresh() handles its own request errors, and approval is already final at this
            // point.
            refresh();
        } catch (Exception e) {
            synchronized (this) {
                // After the session is stored, later errors no longer change the attempt's status.
                if (attempt == current && !stored) finishAttempt(current, "denied", safe(e));
            }
            throw e;
        } finally {
            if (!stored) revoke(token);
        }
    }

    /**
     * True when the server confirms with a 200 and ok, or answers 401 because the token is already
     * invalid; any exception yields false.
     */
    private boolean revoke(String token) {
        try {
            NativeHttp.Response response = post.post("logout",
                    NativeJson.obj(), token, internalId(), "revoke", 15000, NativePolicy.MIB);
            return response.status == 401 ||
                    (response.status == 200 && NativeJson.parse(response.body).optBoolean("ok"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Clears local state first under the lock, then revokes on the server and finally clears
     * cookies, which invalidateSession has flagged. loggingOut keeps login and a second logout out
     * until all three steps end.
     */
    private JSONObject logout() throws Exception {
        boolean localCleared;
        boolean serverRevoked;
        Session current;
        synchronized (this) {
            NativePolicy.need(!loggingOut, "正在退出账号，请稍后重试");
            loggingOut = true;
            current = session;
            try {
                invalidateSession("");
                localCleared = true;
            } catch (Exception ignored) {
                localCleared = false;
            }
        }
        // With no session to revoke, server revocation counts as done.
        serverRevoked = current == null || revoke(current.token);
        boolean browserCleared = true;
        try {
            resetCookies();
        } catch (Exception ignored) {
            browserCleared = false;
        }
        synchronized (this) {
            loggingOut = false;
            // The message lists each step that failed. Local or browser failures throw, while an
            // unconfirmed server revocation returns normally with the message set.
            if (!localCleared || !browserCleared || !serverRevoked) {
                StringBuilder reason = new StringBuilder("已退出当前账号");
                if (!localCleared) reason.append("，无法完整保存本机注销状态");
                if (!serverRevoked) reason.append("，暂时无法确认网站已撤销登录");
                if (!browserCleared) reason.append("，网页登录状态清理未完成");
                message = reason.toString();
                publish();
                if (!localCleared || !browserCleared) throw new NativePolicy.Failure(message);
                return snapshot();
            }
        }
        return snapshot();
    }

    /**
     * Caller must hold the lock. Expired state is cleared first, and then the expected owner must
     * be positive, equal the session's owner and come with an unchanged generation.
     */
    private void owner(long expectedGeneration, long expected) {
        expire();
        NativePolicy.need(!disposed && session != null && expected > 0 &&
                session.owner == expected && generation == expectedGeneration, "平台模式或登录账号已变更，请重试");
    }

    /**
     * The owner check runs before the request and again after it, so a session or mode change
     * during the call makes the response throw rather than be returned. A 401 clears the session,
     * but the status and body are still returned so success() can report the failure.
     */
    private JSONObject authenticated(long expectedGeneration, long owner, String action, JSONObject body,
            String requestId, int timeout, int limit) throws Exception {
        Session current;
        synchronized (this) {
            owner(expectedGeneration, owner);
            current = session;
        }
        NativeHttp.Response response = post.post(action, body,
                current.token, requestId, "ai", timeout, limit);
        synchronized (this) {
            owner(expectedGeneration, owner);
            JSONObject parsed = NativePlatformProtocol.objectBody(response, current.token);
            if (response.status == 401) invalidateSession("平台 AI 登录已失效，请重新登录");
            return NativeJson.obj("status", response.status, "body", parsed);
        }
    }

    /**
     * Unwraps the status and body pair built by authenticated(); the body may be null if none was
     * included.
     */
    private static JSONObject success(JSONObject response) {
        int status = response.optInt("status");
        NativePolicy.need(status >= 200 && status < 300,
                "平台服务返回 HTTP " + status);
        return response.optJSONObject("body");
    }

    /**
     * Only whitelisted actions pass, and outside platform mode only chat, image-ggb/artifact and
     * recharge/status are allowed. The response limit must be exactly 1, 4 or 9 MiB, and the
     * payload may not set action, headers, endpoint or authorization.
     */
    JSONObject request(JSONObject input) throws Exception {
        String action = input.optString("action");
        NativePolicy.need(NativePlatformProtocol.actionAllowed(action), "不支持的平台请求");
        long expectedGeneration = NativeJson.count(input, "generation");
        long owner = NativeJson.count(input, "expectedUserId");
        synchronized (this) {
            owner(expectedGeneration, owner);
            NativePolicy.need("platform".equals(mode) ||
                    action.equals("chat") || action.equals("image-ggb/artifact") ||
                    action.equals("recharge/status"), "请切换到平台 AI 模式");
        }
        int limit = input.optInt("maxResponseBytes", NativePolicy.MIB);
        NativePolicy.need(limit == NativePolicy.MIB || limit == 4 * NativePolicy.MIB || limit == 9 * NativePolicy.MIB,
                "响应大小限制无效");
        JSONObject body = input.optJSONObject("payload");
        if (body == null) body = NativeJson.obj();
        NativePolicy.need(!body.has("action") && !body.has("headers") &&
                !body.has("endpoint") && !body.has("authorization"), "平台请求参数无效");
        return authenticated(expectedGeneration, owner, action, body, input.optString("requestId", internalId()),
                input.optInt("timeoutMs", "plan".equals(action) ? 105000 : 15000), limit);
    }

    /**
     * Runs entirely under the lock. The owner check guarantees a session, so a record can be
     * checked to make sure it does not contain the token before it reaches the outbox.
     */
    synchronized Object outbox(JSONObject input) throws Exception {
        long owner = NativeJson.count(input, "ownerUserId");
        owner(NativeJson.count(input, "generation"), owner);
        JSONObject record = input.optJSONObject("record");
        if (record != null) NativeJson.checkSecrets(record, session.token);
        // The request id comes from the input, then from the record, and otherwise is empty.
        return outbox.apply(input.optString("operation"), owner,
                input.optString("requestId", record == null ? "" : record.optString("requestId")),
                record);
    }

    /**
     * Works only for a valid account page, using that page's generation and owner. It is true only
     * if the server echoes the same order id with credited set to true and the page is still valid
     * after the account refresh.
     */
    boolean checkPageOrder(String ticket, long order) throws Exception {
        Page current = page(ticket);
        if (current == null || current.login()) return false;
        JSONObject body = success(authenticated(current.generation, current.owner,
                "recharge/status", NativeJson.obj("orderId", order),
                internalId(), 15000, NativePolicy.MIB));
        if (body.optLong("orderId") != order || !Boolean.TRUE.equals(body.opt("credited"))) {
            return false;
        }
        refresh();
        return page(ticket) != null;
    }
}
