/*
 * Performs size- and time-bounded POST requests through HttpURLConnection and lets other threads
 * cancel them by id or group. A caller reserves a Ticket, calls begin on the worker thread, runs
 * post, and finally calls release. Pending tickets record cancels issued before a connection
 * exists, and active flights record cancels issued while one is open. Each post arms a deadline on
 * the shared timer pool that disconnects the connection. It also marks its thread so the installed
 * cookie handler neither sends nor stores cookies for that request.
 */
package cn.seldevex.geometry.workbench;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class NativeHttp {
/**
 * Static because the default cookie handler is process-wide; post's finally block always clears
 * it, so later requests on the same thread use cookies normally.
 */
private static final ThreadLocal<Boolean> nativePost = new ThreadLocal<>();
private final Set<Flight> active = new HashSet<>();
private final Set<Ticket> pending = new HashSet<>();
private final ThreadLocal<Ticket> workerTicket = new ThreadLocal<>();
private final ScheduledThreadPoolExecutor timers = new ScheduledThreadPoolExecutor(2, r -> {
Thread t = new Thread(r, "teacher-http-deadline");
t.setDaemon(true);
return t;
});
private final boolean debug;
private boolean closed;

NativeHttp(boolean debug) {
this.debug = debug;
// Drops a canceled deadline from the queue at once, so finished requests do not leave tasks
// waiting for up to the 21-minute maximum timeout.
timers.setRemoveOnCancelPolicy(true);
}

synchronized Ticket reserve(String id, String group) {
NativePolicy.need(!closed && id != null && !id.isEmpty() && id.length() <= 160, "请求编号无效或窗口已关闭");
Ticket ticket = new Ticket(id, group);
pending.add(ticket);
return ticket;
}

Response post(String id, String group, String endpoint, String bearer,
String type, byte[] payload, int timeout, int limit) {
NativePolicy.need(payload.length <= 7 * 1024 * 1024, "请求内容超过 7 MiB");
// The timeout may run from 1 ms to 1,260,000 ms (21 minutes), and the response limit from 1 byte
// to 9 MiB.
NativePolicy.need(timeout > 0 && timeout <= 21 * 60 * 1000 && limit > 0 && limit <= 9 * 1024 * 1024,
"请求限制无效");
String target = NativePolicy.endpoint(endpoint, "", debug);
Flight f = null;
ScheduledFuture<?> timer = null;
isolateCookies();
try {
HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
f = new Flight(id, group, c);
synchronized (this) {
Ticket ticket = workerTicket.get();
// Checked under the lock that markCanceled also takes, so a cancel either sees this flight in
// active or has already flagged the thread's ticket.
NativePolicy.need(!closed && (ticket == null || !ticket.canceled), "请求已取消");
active.add(f);
}
// At the deadline, stop flags the flight and disconnects, which makes a blocked write or read
// throw; the catch then reports a cancel or timeout.
timer = timers.schedule(f::stop, timeout, TimeUnit.MILLISECONDS);
c.setUseCaches(false);
c.setInstanceFollowRedirects(false);
// The connect phase is capped at 20 s: a 5000 ms timeout connects within 5000 ms, and a 60000 ms
// one within 20000 ms.
c.setConnectTimeout(Math.min(20000, timeout));
c.setReadTimeout(timeout);
c.setRequestMethod("POST");
c.setDoOutput(true);
c.setFixedLengthStreamingMode(payload.length);
c.setRequestProperty("Content-Type", type);
c.setRequestProperty("Accept", "application/json");
c.setRequestProperty("X-Request-Id", id);
if (!bearer.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + bearer);
NativePolicy.need(!f.canceled, "请求已取消");
try (OutputStream out = c.getOutputStream()) { out.write(payload); }
int status = c.getResponseCode();
// Redirects are not followed, so any 3xx is refused, as is -1 for an unparseable status line.
NativePolicy.need(status >= 100 && (status < 300 || status >= 400), "服务返回了意外的重定向");
// An unknown length reads as -1 and passes; the read loop enforces the limit as bytes arrive.
NativePolicy.need(c.getContentLength() <= limit, "服务响应超过大小限制");
ByteArrayOutputStream bytes = new ByteArrayOutputStream();
try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
if (in != null) {
byte[] block = new byte[8192];
for (int n; (n = in.read(block)) != -1;) {
NativePolicy.need(!f.canceled, "请求已取消");
// Compared as a remaining budget so the sum cannot overflow: with limit 10000 and 8192 bytes held,
// a 2000-byte block fails because 2000 > 1808.
NativePolicy.need(n <= limit - bytes.size(), "服务响应超过大小限制");
bytes.write(block, 0, n);
}
}
}
NativePolicy.need(!f.canceled, "请求已取消");
return new Response(status, bytes.toString("UTF-8"));
} catch (NativePolicy.Failure e) {
throw e;
} catch (Exception e) {
// The canceled flag separates a deadline or cancel from a network failure; low-level exception
// text is never passed on.
throw new NativePolicy.Failure(f != null && f.canceled ? "请求已取消或超时" : "连接服务失败，请检查网络后重试");
} finally {
nativePost.remove();
if (timer != null) timer.cancel(false);
if (f != null) {
synchronized (this) { active.remove(f); }
f.connection.disconnect();
}
}
}

// Installs the cookie guard once and marks this thread's request as cookie-free.
private static synchronized void isolateCookies() {
CookieHandler handler = CookieHandler.getDefault();
if (!(handler instanceof CookieBoundary)) {
CookieHandler.setDefault(new CookieBoundary(handler));
}
nativePost.set(true);
}

private static boolean matches(String id, String group, String targetId, String targetGroup) {
// With a null group only an exact id matches. Otherwise ids are ignored and a group matches
// itself, while "all" matches every group except login-poll and revoke, because && binds before
// ||.
return group == null
? targetId.equals(id)
: group.equals(targetGroup)
|| "all".equals(group)
&& !"login-poll".equals(targetGroup)
&& !"revoke".equals(targetGroup);
}

/**
 * Sets flags under the lock but returns the disconnects to run after it is released, since
 * disconnecting can block.
 */
Runnable markCanceled(String id, String group) {
ArrayList<Flight> matches = new ArrayList<>();
synchronized (this) {
for (Ticket ticket : pending) {
if (matches(id, group, ticket.id, ticket.group)) ticket.canceled = true;
}
for (Flight f : active) {
if (matches(id, group, f.id, f.group)) {
f.canceled = true;
matches.add(f);
}
}
}
return () -> {
for (Flight flight : matches) flight.connection.disconnect();
};
}

void cancel(String id, String group) {
markCanceled(id, group).run();
}

void cancelAsync(String id, String group) {
Runnable disconnect = markCanceled(id, group);
// If the pool is shut down or rejects the task, the flags are still set, so the post fails at its
// next canceled check instead of disconnecting at once.
if (!timers.isShutdown()) {
try {
timers.execute(disconnect);
} catch (RejectedExecutionException ignored) {
}
}
}

void close() {
// Setting closed first stops new tickets and posts from registering; the "all" sweep leaves
// login-poll and revoke requests running.
synchronized (this) { closed = true; }
cancel(null, "all");
timers.shutdown();
}

static final class Response {
final int status;
final String body;

Response(int status, String body) {
this.status = status;
this.body = body;
}
}

final class Ticket {
final String id;
final String group;
volatile boolean canceled;

Ticket(String id, String group) {
this.id = id;
this.group = group;
}

void begin() {
NativePolicy.need(!canceled, "请求已取消");
workerTicket.set(this);
}

/**
 * Call in a finally block after begin; otherwise the ticket stays in pending and remains bound to
 * the thread for later posts.
 */
void release() {
workerTicket.remove();
synchronized (NativeHttp.this) { pending.remove(this); }
}
}

private static final class Flight {
final String id;
final String group;
final HttpURLConnection connection;
volatile boolean canceled;

Flight(String id, String group, HttpURLConnection connection) {
this.id = id;
this.group = group;
this.connection = connection;
}

void stop() {
canceled = true;
connection.disconnect();
}
}

// Hides cookies from native posts while delegating everything else to the previous handler.
private static final class CookieBoundary extends CookieHandler {
private final CookieHandler other;

CookieBoundary(CookieHandler other) { this.other = other; }

@Override public Map<String, List<String>> get(URI url, Map<String, List<String>> headers) throws IOException {
return Boolean.TRUE.equals(nativePost.get()) || other == null
? Collections.emptyMap()
: other.get(url, headers);
}

@Override public void put(URI url, Map<String, List<String>> headers) throws IOException {
if (!Boolean.TRUE.equals(nativePost.get()) && other != null) other.put(url, headers);
}
}
}
