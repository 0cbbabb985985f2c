/*
 * Connects the web layer to the native AI side. invoke routes each JS request by method name and
 * answers {value}, or rejects with the NativePolicy.Failure message; calls that wait on the
 * network run on the work pool, off Capacitor's plugin thread. NativePlatform gets its Poster
 * (JSON posts to NativePolicy.API through NativeHttp) and its Host (platformState events and an
 * in-app page window for the sign-in and account pages). Custom AI and voice requests go through
 * the NativeProfiles configuration to its endpoint in custom mode, and "geogebra" opens the mirror
 * import dialog. It also keeps the microphone gate: MainActivity reports touches and space-key
 * presses, the page is asked whether they hit the enabled microphone button, and a confirmed
 * gesture arms one WebView microphone grant. RECORD_AUDIO is declared as the permission alias "microphone" for Capacitor's requestPermissions.
 */
package cn.seldevex.geometry.workbench;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "TeacherAndroid",
    permissions = @Permission(strings = {Manifest.permission.RECORD_AUDIO}, alias = "microphone")
)
public class TeacherAndroidPlugin extends Plugin {
    /**
     * The loaded plugin that MainActivity's static hooks reach; touched only on the main thread.
     */
    private static TeacherAndroidPlugin active;
    private final NativePolicy.UserGesture gesture = new NativePolicy.UserGesture();
    private final ExecutorService work = Executors.newCachedThreadPool();
    private NativeHttp http;
    private NativePlatform platform;
    private NativeProfiles profiles;
    /**
     * The open page window and its ticket; touched only on the main thread.
     */
    private Dialog pageWindow;
    private String pageTicket;

    @Override
    public void load() {
        active = this;
        boolean debug = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        NativeVault vault = new NativeVault(getContext());
        http = new NativeHttp(debug);
        platform = new NativePlatform(vault, this::post, new Host());
        profiles = new NativeProfiles(vault, debug);
    }

    @PluginMethod
    public void invoke(PluginCall call) {
        JSObject request = call.getObject("value", new JSObject());
        switch (call.getString("method", "")) {
            case "platform" -> background(call, () -> platform.state(request.getString("command", ""),
                request.has("argument") ? request.getJSObject("argument") : new JSONObject()));
            case "platformRequest" -> background(call, () -> platform.request(request));
            case "outbox" -> background(call, () -> platform.outbox(request));
            case "profiles" -> answer(call, () -> profiles.change(request.getString("kind", ""),
                request.getString("op", ""), request.getJSObject("value"), request.getString("id", "")));
            case "custom" -> background(call, () -> custom(request));
            case "transcribe" -> background(call, () -> transcribe(request));
            // The call is answered when the dialog finishes: {name, data} or {canceled:true}.
            case "geogebra" -> getBridge().executeOnMainThread(() -> {
                try {
                    new GeoGebraDialog(getActivity(), result -> call.resolve(new JSObject().put("value", result))).show();
                } catch (RuntimeException error) {
                    call.reject("无法打开 GeoGebra 资源窗口");
                }
            });
            case "cancel" -> {
                http.cancelAsync(request.getString("requestId"), request.getString("group"));
                answer(call, () -> true);
            }
            default -> call.reject("未知的 Android 操作");
        }
    }

    /**
     * A chat through the active or named ai profile, or an unsaved draft, in custom mode; the
     * payload's model is the profile's.
     */
    private Object custom(JSObject request) throws Exception {
        long generation = NativeJson.count(request, "generation");
        platform.checkCustom(generation, false);
        JSONObject draft = request.optJSONObject("draft");
        NativeProfiles.Config config = draft != null ? profiles.draft("ai", draft)
            : profiles.current("ai", request.getString("id", ""));
        JSONObject payload = request.optJSONObject("payload");
        NativePolicy.need(payload != null, "请求参数无效");
        payload.put("model", config.model);
        NativeHttp.Response response = send(request.getString("requestId", ""), "ai", config.endpoint, config.key,
            "application/json", payload.toString().getBytes(StandardCharsets.UTF_8),
            request.optInt("timeoutMs", 120000), request.optInt("maxResponseBytes", NativePolicy.MIB));
        platform.checkCustom(generation, false);
        return NativeJson.obj("status", response.status, "body", NativePlatformProtocol.objectBody(response, config.key));
    }

    /**
     * A checked 16 kHz mono WAV posted as multipart/form-data to the voice profile's endpoint.
     */
    private Object transcribe(JSObject request) throws Exception {
        long generation = NativeJson.count(request, "generation");
        platform.checkCustom(generation, true);
        byte[] audio;
        try {
            audio = Base64.decode(request.getString("audio", ""), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new NativePolicy.Failure("录音数据无效");
        }
        NativePolicy.audio(audio);
        NativeProfiles.Config config = profiles.current("voice", request.getString("id", ""));
        String boundary = "teacher-" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("openai".equals(config.mode)) {
            part(body, boundary, "name=\"model\"\r\n", config.model.getBytes(StandardCharsets.UTF_8));
        }
        part(body, boundary, "name=\"file\"; filename=\"audio.wav\"\r\nContent-Type: audio/wav\r\n", audio);
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        NativeHttp.Response response = send(request.getString("requestId", ""), "voice", config.endpoint, config.key,
            "multipart/form-data; boundary=" + boundary, body.toByteArray(),
            request.optInt("timeoutMs", 120000), NativePolicy.MIB);
        platform.checkCustom(generation, true);
        return NativeJson.obj("status", response.status, "body", NativePlatformProtocol.objectBody(response, config.key));
    }

    private static void part(ByteArrayOutputStream body, String boundary, String headers, byte[] content) throws Exception {
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; " + headers + "\r\n")
            .getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    private interface Work {
        Object run() throws Exception;
    }

    /**
     * Answers {value}; a Failure keeps its message, anything else is generic.
     */
    private static void answer(PluginCall call, Work task) {
        try {
            call.resolve(new JSObject().put("value", task.run()));
        } catch (NativePolicy.Failure failure) {
            call.reject(failure.getMessage());
        } catch (Exception | OutOfMemoryError error) {
            call.reject("Android 操作失败，请稍后重试");
        }
    }

    /**
     * Runs network work on the pool, off Capacitor's plugin thread.
     */
    private void background(PluginCall call, Work task) {
        try {
            work.execute(() -> answer(call, task));
        } catch (RejectedExecutionException closed) {
            call.reject("课件窗口已关闭");
        }
    }

    /**
     * The Poster: {"action": action, ...body} as JSON to the platform, under a ticket reserved for
     * the request id with the client as its group.
     */
    private NativeHttp.Response post(String action, JSONObject body, String authorization, String requestId,
            String client, int timeoutMs, int responseLimit) throws Exception {
        JSONObject payload = NativeJson.obj("action", action);
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            payload.put(key, body.get(key));
        }
        return send(requestId, client, NativePolicy.API, authorization, "application/json",
            payload.toString().getBytes(StandardCharsets.UTF_8), timeoutMs, responseLimit);
    }

    private NativeHttp.Response send(String id, String group, String endpoint, String bearer, String type,
            byte[] payload, int timeoutMs, int limit) {
        NativeHttp.Ticket ticket = http.reserve(id, group);
        try {
            ticket.begin();
            return http.post(id, group, endpoint, bearer, type, payload, timeoutMs, limit);
        } finally {
            ticket.release();
        }
    }

    private final class Host implements NativePlatform.Host {
        @Override
        public void open(String ticket) {
            getBridge().executeOnMainThread(() -> openPage(ticket));
        }

        @Override
        public void changed(JSONObject state) {
            try {
                notifyListeners("platformState", JSObject.fromJSONObject(state));
            } catch (Exception ignored) {
                // The snapshot came from NativeJson and is always valid JSON.
            }
            getBridge().executeOnMainThread(() -> {
                if (pageWindow != null && platform.page(pageTicket) == null) pageWindow.dismiss();
            });
        }

        /**
         * Clears the WebView cookie store on the main thread and returns once it is cleared.
         */
        @Override
        public void resetCookies() throws Exception {
            CountDownLatch cleared = new CountDownLatch(1);
            getBridge().executeOnMainThread(() -> CookieManager.getInstance().removeAllCookies(done -> {
                CookieManager.getInstance().flush();
                cleared.countDown();
            }));
            NativePolicy.need(cleared.await(15, TimeUnit.SECONDS), "网页登录状态清理未完成");
        }

        @Override
        public void invalidate() {
            http.cancelAsync(null, "all");
        }
    }

    private boolean allowed(String ticket, String url, boolean mainFrame) {
        return NativePolicy.navigation(url, !mainFrame) && platform.page(ticket) != null;
    }

    /**
     * The in-app page window: one WebView whose every load must pass NativePolicy.navigation while
     * the ticket still resolves. Closing it tells NativePlatform; an account page that reports a
     * paid order has the order checked off the main thread and closes when it is credited.
     */
    private void openPage(String ticket) {
        NativePlatform.Page page = platform.page(ticket);
        // A page that is open already stays as it is; closing it would end its sign-in.
        if (page == null || getActivity() == null || (pageWindow != null && ticket.equals(pageTicket))) return;
        if (pageWindow != null) pageWindow.dismiss();
        WebView web = new WebView(getActivity());
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !allowed(ticket, request.getUrl().toString(), request.isForMainFrame());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (allowed(ticket, request.getUrl().toString(), request.isForMainFrame())) return null;
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!allowed(ticket, url, true)) {
                    view.stopLoading();
                    return;
                }
                Uri uri = Uri.parse(url);
                String order = uri.getQueryParameter("orderId");
                if (!NativePolicy.ACCOUNT.equals(url.split("[?#]", 2)[0]) || order == null || !order.matches("\\d{1,18}")) return;
                Dialog window = pageWindow;
                try {
                    work.execute(() -> {
                        try {
                            if (platform.checkPageOrder(ticket, Long.parseLong(order))) {
                                getBridge().executeOnMainThread(() -> {
                                    if (window != null && pageWindow == window) window.dismiss();
                                });
                            }
                        } catch (Exception ignored) {
                            // An unconfirmed order leaves the window open for the user.
                        }
                    });
                } catch (RejectedExecutionException ignored) {
                    // The plugin is being destroyed.
                }
            }
        });
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(web);
        dialog.setOnDismissListener(ignored -> {
            if (pageWindow == dialog) pageWindow = null;
            web.destroy();
            platform.pageClosed(ticket);
        });
        pageWindow = dialog;
        pageTicket = ticket;
        dialog.show();
        web.loadUrl(page.url);
    }

    /**
     * The point is passed to the page as fractions of the WebView's on-screen size.
     */
    static void notePointerDown(float rawX, float rawY) {
        TeacherAndroidPlugin plugin = active;
        if (plugin == null) return;
        WebView web = plugin.getBridge().getWebView();
        int[] origin = new int[2];
        web.getLocationOnScreen(origin);
        plugin.checkGesture(web, NativePolicy.microphoneHitScript(
            (rawX - origin[0]) / (double) web.getWidth(),
            (rawY - origin[1]) / (double) web.getHeight()));
    }

    static void noteRecordingKey() {
        TeacherAndroidPlugin plugin = active;
        if (plugin != null) plugin.checkGesture(plugin.getBridge().getWebView(), NativePolicy.microphoneFocusScript());
    }

    /**
     * Single use, and only within 2 s of a gesture the page confirmed.
     */
    static boolean consumeMicrophoneArm() {
        TeacherAndroidPlugin plugin = active;
        return plugin != null && plugin.gesture.consume(SystemClock.uptimeMillis());
    }

    private void checkGesture(WebView web, String script) {
        long token = gesture.note(SystemClock.uptimeMillis());
        web.evaluateJavascript(script, answer -> gesture.verify(token, "true".equals(answer)));
    }

    @Override
    protected void handleOnDestroy() {
        gesture.clear();
        if (active == this) active = null;
        platform.dispose();
        http.close();
        work.shutdown();
        if (pageWindow != null) pageWindow.dismiss();
    }
}
