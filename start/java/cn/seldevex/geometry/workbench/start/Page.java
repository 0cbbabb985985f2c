/*
 * The page stand-in: starts MainActivity under Robolectric with the host parts Robolectric lacks
 * and plays the web page, the user and the system. Plugin calls go through the bridge's
 * "androidBridge" message handler as the page's Capacitor bridge sends them; every answer,
 * rejection and plugin event the bridge evaluates as window.Capacitor.fromNative(...) is kept as
 * one line of output.
 */
package cn.seldevex.geometry.workbench.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import cn.seldevex.geometry.workbench.MainActivity;
import cn.seldevex.geometry.workbench.stubs.DocumentsStandIn;
import cn.seldevex.geometry.workbench.stubs.KeyStoreStandIn;
import cn.seldevex.geometry.workbench.stubs.PdfDocumentStandIn;
import cn.seldevex.geometry.workbench.stubs.PrintStandIn;
import cn.seldevex.geometry.workbench.stubs.StandInServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Holds one running activity and routes everything it evaluates. The constructor must run first;
 * after that, play lines drive the app. Each step that hands work to the main thread ends in
 * pump(). pump() runs looper tasks and calls collect(), which turns toasts, script callbacks and
 * fromNative results into printed lines, stored answers or remembered values. Fields that track
 * progress (seen, the callback fields, next, toasts) let collect() handle each item once across
 * many pumps.
 */
public final class Page {
    /**
     * collect() strips this prefix and the final character, the closing parenthesis, to parse the
     * JSON argument of each answer or event.
     */
    private static final String NATIVE = "window.Capacitor.fromNative(";
    /**
     * Every printed line in order, kept for callers to compare with an expected run.
     */
    public final List<String> output = new ArrayList<>();
    /**
     * Callback id of an addListener message mapped to its event name. A fromNative result with one
     * of these ids is printed as an event, not stored as an answer. recreate() clears the map
     * because the new bridge never answers the old ids.
     */
    private final Map<String, String> listeners = new HashMap<>();
    /**
     * fromNative results whose callback id is not a listener's, waiting for await() to remove
     * them.
     */
    private final Map<String, JSONObject> answers = new HashMap<>();
    /**
     * Placeholder name without the dollar sign, mapped to the JSON text play(String) writes in its
     * place. Strings are stored already quoted through JSONObject.quote, so they replace the whole
     * quoted placeholder with a complete JSON string. Numbers are stored raw.
     */
    private final Map<String, Object> values = new HashMap<>();
    /**
     * Linked so that an await line prints the async calls in the order they were sent.
     */
    private final Map<String, String> waiting = new java.util.LinkedHashMap<>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public Bridge bridge;
    public WebView web;
    /**
     * The last evaluated script already handled. It is compared by reference, so a script that is
     * still the latest is not handled again on the next pump.
     */
    private String seen;
    /**
     * Callback of the latest script the app evaluated outside the Capacitor bridge. answer()
     * consumes it.
     */
    private ValueCallback<String> pendingScript;
    /**
     * The last callbacks already reported for the bridge WebView and for the window WebView.
     * asked() uses them to print each callback only once.
     */
    private ValueCallback<String> seenCallback;
    private ValueCallback<String> seenWindowCallback;
    /**
     * Counter for callback ids; the first message sent gets id "1".
     */
    private int next;
    /**
     * How many of the application's shown toasts have already been printed.
     */
    private int toasts;
    /**
     * The permission request that permission() last answered. A later grant or deny with no newer
     * request is treated as a change in the settings.
     */
    private ShadowActivity.PermissionsRequest answeredPermission;
    /**
     * Set by capturePicker(), cleared by pick() once its result is dispatched.
     */
    private ShadowActivity.IntentForResult picker;

    public Page(Intent intent) {
        this(intent, null);
    }

    /**
     * Order matters: the key store, server, WebView package, storage folder and providers are all
     * in place before the activity is built. That way the app finds them from its first lifecycle
     * call.
     */
    public Page(Intent intent, Bundle saved) {
        KeyStoreStandIn.install();
        try {
            // A start failure is rethrown unchecked, because this constructor declares no checked
            // exceptions.
            StandInServer.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: " + e, e);
        }
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // Gives code that asks WebView.getCurrentWebViewPackage() a package with a name and
        // version.
        ShadowWebView.setCurrentWebViewPackage(webView);
        storage();
        // FileProvider keeps the first app's folders for the life of the JVM; each Robolectric
        // run of the app has new ones, as a freshly installed app would.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Registers the documents provider under its authority before the activity exists, so uris
        // built by DocumentsStandIn.uri resolve through the activity's content resolver.
        Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        // setup() drives create, start, resume and visible; the bundle variant also restores that
        // saved state.
        if (saved == null) controller.setup(); else controller.setup(saved);
        // Must follow setup, because the bridge and its WebView only exist after onCreate.
        attach();
        // Runs tasks posted during startup, so the first load has happened before the start line
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        print("started " + shadowOf(web).getLastLoadedUrl() + " with TeacherAndroid=" + (bridge.getPlugin("TeacherAndroid") != null)
            + " TeacherDocuments=" + (bridge.getPlugin("TeacherDocuments") != null));
    }

    private void attach() {
        activity = controller.get();
        bridge = activity.getBridge();
        web = bridge.getWebView();
        // Marks whatever script the new WebView last evaluated as already seen, so collect() does
        // not take startup scripts for answers.
        seen = shadowOf(web).getLastEvaluatedJavascript();
    }

    /**
     * Plays one script line after putting the remembered values in place of "$generation",
     * "$userId", "$profileId" (the active profile), "$wav" and "$recoveryId" (taken from the latest
     * answer or event that carried them).
     */
    public void play(String text) throws Exception {
        // The match includes the quotes, so a remembered userId 7 turns "\"$userId\"" into 7,
        // giving "userId":7 in the parsed line. A placeholder with no remembered value stays a
        // plain JSON string.
        for (Map.Entry<String, Object> value : values.entrySet()) {
            text = text.replace("\"$" + value.getKey() + "\"", String.valueOf(value.getValue()));
        }
        play(new JSONObject(text));
    }

    /**
     * Reads the data of a fromNative result, preferring its "value" object and falling back to the
     * data itself. For example, {"value":{"activeId":"p1","user":{"id":7}}} remembers profileId as
     * "\"p1\"" and userId as 7. An empty activeId leaves the old profileId in place.
     */
    private void remember(Object data) {
        JSONObject value = data instanceof JSONObject ? ((JSONObject) data).optJSONObject("value") : null;
        if (value == null) value = data instanceof JSONObject ? (JSONObject) data : null;
        if (value == null) return;
        if (value.has("generation")) values.put("generation", value.opt("generation"));
        if (value.optString("activeId", "").length() > 0) values.put("profileId", JSONObject.quote(value.optString("activeId")));
        JSONObject user = value.optJSONObject("user");
        if (user != null && user.has("id")) values.put("userId", user.opt("id"));
    }

    /**
     * Keeps the first id of a recoveryList answer as "$recoveryId"; answers the answer.
     */
    private JSONObject kept(String call, JSONObject answer) {
        // Only a call named "<plugin>.recoveryList" whose data.value is an array starting with an
        // object updates recoveryId. An item without an id gives the quoted empty string.
        JSONObject data = answer.optJSONObject("data");
        JSONArray list = data == null ? null : data.optJSONArray("value");
        JSONObject first = list == null ? null : list.optJSONObject(0);
        if (call.endsWith(".recoveryList") && first != null) values.put("recoveryId", JSONObject.quote(first.optString("id")));
        return answer;
    }

    /**
     * Plays one script line; see README for the kinds of line.
     */
    public void play(JSONObject line) throws Exception {
        // The answer may arrive during the 300 ms settle. If it does, it waits in answers until
        // the await line collects it.
        if (line.has("plugin") && line.optBoolean("async")) {
            String id = request(line.getString("plugin"), line.optString("method"), line.optJSONObject("value"));
            waiting.put(id, line.getString("plugin") + "." + line.optString("method"));
            settle(300);
            print(waiting.get(id) + " sent");
        } else if (line.has("await")) {
            // Each waiting call gets up to 60 s. A missing answer throws IllegalStateException
            // before waiting is cleared.
            for (Map.Entry<String, String> call : waiting.entrySet()) print(call.getValue() + " -> " + describe(kept(call.getValue(), await(call.getKey(), 60000))));
            waiting.clear();
        } else if (line.has("wav")) {
            JSONObject wav = line.getJSONObject("wav");
            // NO_WRAP keeps the base64 text free of line breaks, so it can be placed inside a JSON
            // string.
            values.put("wav", JSONObject.quote(android.util.Base64.encodeToString(
                wav(wav.getDouble("seconds"), wav.getInt("rate")), android.util.Base64.NO_WRAP)));
            print("made a " + wav.getDouble("seconds") + " s WAV at " + wav.getInt("rate") + " Hz as $wav");
        } else if (line.has("plugin")) {
            String name = line.getString("plugin") + "." + line.optString("method");
            print(name + " -> " + describe(kept(name, call(line.getString("plugin"), line.optString("method"), line.optJSONObject("value")))));
        } else if (line.has("listen")) {
            listen(line.getJSONObject("listen").getString("plugin"), line.getJSONObject("listen").getString("event"));
        } else if (line.has("touch")) {
            // Coordinates are in pixels of the activity's window.
            JSONArray at = line.getJSONArray("touch");
            touch((float) at.getDouble(0), (float) at.getDouble(1));
        } else if (line.has("key")) {
            space();
        } else if (line.has("answer")) {
            answer(line.getString("answer"));
        } else if (line.has("grant") || line.has("deny")) {
            print(permission(line.has("grant")));
        } else if (line.has("microphone")) {
            JSONObject m = line.getJSONObject("microphone");
            JSONArray r = m.optJSONArray("resources");
            // Without a resources array, the request asks for audio capture alone.
            String[] resources = new String[r == null ? 1 : r.length()];
            for (int i = 0; i < resources.length; i++) resources[i] = r == null ? PermissionRequest.RESOURCE_AUDIO_CAPTURE : r.getString(i);
            print("microphone request " + microphone(m.optString("origin", "https://localhost"), resources));
        } else if (line.has("window")) {
            print("window " + window(line.optString("window")));
        } else if (line.has("click")) {
            print("clicked " + click(line.getString("click")));
        } else if (line.has("close")) {
            // Cancels the topmost showing dialog. The pump runs the dismissal work it posts.
            dialog().cancel();
            pump();
            print("window closed");
        } else if (line.has("file")) {
            JSONObject file = line.getJSONObject("file");
            // With neither base64 nor text given, optString yields "" and the file is created
            // empty.
            print("device file " + file(file.getString("name"), file.has("base64")
                ? android.util.Base64.decode(file.getString("base64"), android.util.Base64.DEFAULT)
                : file.optString("text").getBytes(StandardCharsets.UTF_8)));
        } else if (line.has("failWrites")) {
            // A static setting on DocumentsStandIn, so it outlives this Page and any activity
            // recreation.
            DocumentsStandIn.failWrites = line.getInt("failWrites");
            print("the device storage will lose the next " + DocumentsStandIn.failWrites + " writes");
        } else if (line.has("pick")) {
            // A JSON null value cancels the picker instead of choosing a file.
            print(pick(line.isNull("pick") ? null : line.getString("pick")));
        } else if (line.has("intent")) {
            JSONObject intent = line.getJSONObject("intent");
            // Delivers the intent to the running activity through onNewIntent rather than starting
            // a new one.
            controller.newIntent(launch(intent.getString("action"), intent.getString("name")));
            settle(300);
            print(intent.getString("action") + " intent sent for " + intent.getString("name"));
        } else if (line.has("recreate")) {
            recreate();
            print("activity recreated from its saved state");
        } else if (line.has("show")) {
            print(show(line.getString("show")));
        } else if (line.has("choose")) {
            print(choose(line.getString("choose")));
        } else if (line.has("popup")) {
            print(popup(line.getString("popup")));
        } else if (line.has("popupCloses")) {
            // The top window WebView closes itself through the chrome client. The printed url
            // shows which WebView is topmost afterwards.
            WebView top = windowWebView();
            shadowOf(top).getWebChromeClient().onCloseWindow(top);
            pump();
            print("popup page closed itself; the window shows " + windowWebView().getUrl());
        } else if (line.has("notice")) {
            print("dialog shows: " + notices());
        } else if (line.has("back")) {
            // Sends a full press, down then up, to the dialog, as a hardware key would arrive.
            dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            pump();
            print("back key pressed");
        } else if (line.has("insets")) {
            print(insets(line.getJSONObject("insets")));
        } else if (line.has("wait")) {
            // The app's clock, which Robolectric keeps still, moves on with real time.
            long end = System.currentTimeMillis() + line.getLong("wait");
            // The clock advances by the real time each pass took, clamped to end. The total
            // advance is therefore end minus the loop's start, which is the wait less the few
            // milliseconds before the loop began.
            for (long last = System.currentTimeMillis(), now; last < end; last = now) {
                if (!pump()) Thread.sleep(5);
                now = Math.min(end, System.currentTimeMillis());
                ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
            }
            // Runs tasks that became due with the final clock step.
            pump();
        } else {
            print("unknown line " + line);
        }
    }

    /**
     * Also echoed to standard output with a prefix, so a live run can be followed.
     */
    public void print(String line) {
        output.add(line);
        System.out.println("[page] " + line);
    }

    /**
     * Sends invoke-style or any other plugin method and waits up to 60 s for its answer.
     */
    public JSONObject call(String plugin, String method, JSONObject value) throws Exception {
        return await(request(plugin, method, value), 60000);
    }

    /**
     * Sends invoke-style or any other plugin method; answers the call's id.
     */
    private String request(String plugin, String method, JSONObject value) throws Exception {
        // Only requestPermissions and checkPermissions go to the plugin directly, with the value
        // as options (empty if null). Any other method is wrapped into invoke. For example,
        // request("TeacherAndroid", "load", {"x":1}) sends methodName "invoke" with options
        // {"method":"load","value":{"x":1}}.
        JSONObject options = "invoke".equals(method) || value == null ? new JSONObject() : value;
        String methodName = method;
        if (!"requestPermissions".equals(method) && !"checkPermissions".equals(method)) {
            options = new JSONObject().put("method", method).put("value", value == null ? new JSONObject() : value);
            methodName = "invoke";
        }
        return send(plugin, methodName, options);
    }

    /**
     * Polls the answers map, pumping the looper and sleeping 5 ms when nothing ran. Removing the
     * answer means each id can be awaited only once. After millis it throws IllegalStateException.
     */
    public JSONObject await(String id, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!answers.containsKey(id)) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("no answer for " + id);
            if (!pump()) Thread.sleep(5);
        }
        return answers.remove(id);
    }

    public String send(String plugin, String method, JSONObject options) throws Exception {
        // Ids increase per Page, so each message's answer can be told apart in the answers map.
        String id = String.valueOf(++next);
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        pump();
        return id;
    }

    public void listen(String plugin, String event) throws Exception {
        // The addListener message's own callback id is the one the bridge reuses for every event,
        // so it becomes the key in listeners.
        String id = send(plugin, "addListener", new JSONObject().put("eventName", event));
        listeners.put(id, event);
    }

    /**
     * Lets the app's threads work for that long, running what they hand the main thread.
     */
    public void settle(long millis) throws Exception {
        // Keeps pumping for the whole time, because background threads may post to the main looper
        // at any moment. It sleeps 5 ms only when the looper had nothing to run.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (!pump()) Thread.sleep(5);
        }
    }

    /**
     * Runs due main-looper tasks one at a time, so every script the bridge evaluates is seen;
     * returns whether any ran.
     */
    public boolean pump() throws Exception {
        // The shadow WebView keeps only the latest evaluated script. Collecting after each single
        // task catches every script; running all tasks first would lose all but the last.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean ran = false;
        while (!looper.isIdle()) {
            looper.runOneTask();
            ran = true;
            collect();
        }
        // Also collects when no task ran, so toasts, scripts and callbacks recorded outside looper
        // tasks are still seen.
        collect();
        return ran;
    }

    private void collect() throws Exception {
        // toasts counts how many entries of the application's toast list were printed already, so
        // each one is printed once.
        List<Toast> shown = shadowOf(activity.getApplication()).getShownToasts();
        while (toasts < shown.size()) print("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts++)), "text"));
        // Both the bridge WebView and the topmost window WebView are checked for scripts that
        // expect an answer.
        seenCallback = asked(web, seenCallback);
        seenWindowCallback = asked(windowWebView(), seenWindowCallback);
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // A reference check: the same String object means no new script was evaluated since the
        // last collect.
        if (script == null || script == seen) return;
        seen = script;
        // Other scripts are not parsed here; asked() has already handled any of them that expect a
        // value back.
        if (!script.startsWith(NATIVE)) return;
        // For "window.Capacitor.fromNative({...})", this takes the text between the parentheses,
        // so the script must end with the closing one.
        JSONObject result = new JSONObject(script.substring(NATIVE.length(), script.length() - 1));
        // Values are remembered from events as well as answers, before routing, so the next script
        // line can use them.
        remember(result.opt("data"));
        String event = listeners.get(result.optString("callbackId"));
        if (event != null) print("event " + event + ": " + result.optJSONObject("data"));
        else answers.put(result.optString("callbackId"), result);
    }

    /**
     * Prints a new script the app evaluated in the view for an answer and keeps its callback for
     * answer; returns the callback seen last.
     */
    private ValueCallback<String> asked(WebView view, ValueCallback<String> seenBefore) {
        // Skips Capacitor scripts, which collect() handles, and a callback already reported. A new
        // one becomes pendingScript for answer() and is returned as the new last-seen callback.
        ValueCallback<String> callback = view == null ? null : shadowOf(view).getLastEvaluatedJavascriptCallback();
        if (callback == null || callback == seenBefore || shadowOf(view).getLastEvaluatedJavascript().startsWith("window.Capacitor")) return seenBefore;
        pendingScript = callback;
        print("page asked: " + shadowOf(view).getLastEvaluatedJavascript());
        return callback;
    }

    /**
     * A mono 16-bit PCM WAV of a 440 Hz tone, as a microphone recording would give.
     */
    public static byte[] wav(double seconds, int rate) {
        // Samples are seconds × rate, truncated. For 0.5 s at 16000 Hz that gives 8000 samples,
        // 16000 data bytes and a 16044-byte array including the 44-byte header.
        int samples = (int) (seconds * rate);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // RIFF header, then a 16-byte fmt chunk: PCM format 1, one channel, the rate, a byte rate
        // of rate × 2, block align 2 and 16 bits per sample. The data chunk length follows.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        // A sine at 440 Hz with peak amplitude 8000, written little-endian.
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }

    /**
     * The answer's data, or its rejection; long base64 "data" is shown by its length.
     */
    public static String describe(JSONObject answer) throws Exception {
        // A failed call prints its error object, and its data is ignored.
        if (!answer.optBoolean("success")) return "rejected " + answer.optJSONObject("error");
        JSONObject data = answer.optJSONObject("data");
        JSONObject value = data == null ? null : data.optJSONObject("value");
        // Only a data.value.data string longer than 120 characters is shortened. The copy made
        // from toString leaves the stored answer untouched; for example, 4000 characters print as
        // "(4000 base64 characters)".
        if (value != null && value.optString("data").length() > 120) {
            data = new JSONObject(data.toString());
            data.getJSONObject("value").put("data", "(" + value.getString("data").length() + " base64 characters)");
        }
        return String.valueOf(data);
    }

    /**
     * The page's engine answering the last script the app evaluated in it (the microphone check),
     * or in the latest window's visible WebView (its figure links).
     */
    public void answer(String value) throws Exception {
        // Cleared before the call, so each pending callback is answered at most once. With none
        // pending, the line is only printed. Nothing is pumped here; effects of the callback show
        // at the next pump.
        ValueCallback<String> callback = pendingScript;
        pendingScript = null;
        if (callback != null) callback.onReceiveValue(value);
        print("script answered " + value);
    }

    /**
     * The system handing the activity's content view new system-bar insets (in pixels) with the
     * keyboard shown or hidden; answers the padding the view then has.
     */
    public String insets(JSONObject bars) throws Exception {
        // A shown keyboard is sent as a 300-pixel bottom IME inset; a hidden one as zero and not
        // visible.
        boolean keyboard = bars.optBoolean("keyboard");
        View content = activity.findViewById(android.R.id.content);
        // Dispatches to the content view, so whatever insets listener the app set there computes
        // the padding that is read back.
        content.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(bars.optInt("left"), bars.optInt("top"), bars.optInt("right"), bars.optInt("bottom")))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard ? 300 : 0))
            .setVisible(WindowInsets.Type.ime(), keyboard).build());
        pump();
        return "content padding left " + content.getPaddingLeft() + ", top " + content.getPaddingTop() + ", right "
            + content.getPaddingRight() + ", bottom " + content.getPaddingBottom() + (keyboard ? " with the keyboard shown" : "");
    }

    /**
     * The user granting or denying RECORD_AUDIO: in the system's permission dialog when one is
     * open (the activity gets the result as from that dialog), else in the system settings.
     */
    public String permission(boolean granted) throws Exception {
        // The permission state changes first, so checkSelfPermission below reports the user's
        // choice.
        String audio = Manifest.permission.RECORD_AUDIO;
        if (granted) shadowOf(activity.getApplication()).grantPermissions(audio);
        else shadowOf(activity.getApplication()).denyPermissions(audio);
        ShadowActivity.PermissionsRequest open = shadowOf(activity).getLastRequestedPermission();
        // With no request, or with the one already answered, only the settings change and no
        // result reaches the activity.
        if (open == null || open == answeredPermission) return "RECORD_AUDIO " + (granted ? "granted" : "denied") + " in the settings";
        answeredPermission = open;
        // Results come from the current permission state of each requested permission, so other
        // permissions in the same request report whatever they hold.
        int[] results = new int[open.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(open.requestedPermissions[i]);
        }
        // The system's answer, as its permission activity hands it back to the activity.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, open.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Calls Activity's own dispatch method by reflection, the path a result from the system's
        // permission activity takes. The activity then sees it as the answer to that request code.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
            ReflectionHelpers.ClassParameter.from(int.class, open.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        // Leaves time for what the app does after the answer, such as resuming a recording
        // request.
        settle(200);
        return "permission dialog answered: " + (granted ? "Allow" : "Deny");
    }

    public void touch(float x, float y) throws Exception {
        // Robolectric's WebView engine keeps no frame (setFrame is its no-op); a real one fills
        // its parent.
        View parent = (View) web.getParent();
        // The frame is set to the parent's size from the origin, so the touch coordinates fall
        // inside the WebView during hit testing.
        ReflectionHelpers.setField(web, "mRight", parent.getWidth());
        ReflectionHelpers.setField(web, "mBottom", parent.getHeight());
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp, giving a tap with no movement or delay.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        pump();
        print("touched " + x + "," + y);
    }

    public void space() throws Exception {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        pump();
        print("space key pressed");
    }

    /**
     * Plays the engine of the latest window's visible, topmost WebView loading an address (by
     * default its current one, which the app loaded or history went back to): the client's
     * callbacks, the page's entry in the view's history, then the fetch itself. Answers the status
     * and the page text, or what the client refused.
     */
    public String window(String address) throws Exception {
        // Pumps first so that a load the app has just queued is what the view reports as current.
        pump();
        WebView view = windowWebView();
        // A null or empty address reloads the current url. For that url the override check and
        // loadUrl are skipped, since the app itself loaded it.
        String url = address == null || address.isEmpty() ? view.getUrl() : address;
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (!url.equals(view.getUrl())) {
            String before = shadowOf(view).getLastLoadedUrl();
            // When the client refuses, before and after are compared to report whether the app
            // loaded another url in its place.
            if (client.shouldOverrideUrlLoading(view, request(url))) {
                pump();
                String after = shadowOf(view).getLastLoadedUrl();
                return "refused " + url + (Objects.equals(before, after) ? "" : ", the app loads " + after + " instead");
            }
            view.loadUrl(url);
        }
        // Reads the shadow's private history fields. An entry is pushed only when the current one
        // differs, so replaying the current page adds no duplicate.
        List<String> history = ReflectionHelpers.getField(shadowOf(view), "history");
        int entry = ReflectionHelpers.getField(shadowOf(view), "historyIndex");
        if (entry < 0 || !history.get(entry).equals(url)) shadowOf(view).pushEntryToHistory(url);
        client.onPageStarted(view, url, null);
        // The client gets the first chance to answer. Only when it returns null is the url fetched
        // over HTTP, with the CookieManager's cookies sent and any Set-Cookie headers stored back.
        WebResourceResponse intercepted = client.shouldInterceptRequest(view, request(url));
        int status;
        String text;
        if (intercepted != null) {
            status = intercepted.getStatusCode();
            text = new String(intercepted.getData().readAllBytes(), StandardCharsets.UTF_8);
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            status = connection.getResponseCode();
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            if (cookies != null) for (String value : cookies) CookieManager.getInstance().setCookie(url, value);
            // Status 400 and above read the error stream; a missing stream gives empty text.
            try (java.io.InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // Only a 200 response counts as a finished page load.
        if (status == 200) client.onPageFinished(view, url);
        pump();
        // Tags become spaces and whitespace runs collapse, so "<p>Hi</p>\n<b>x</b>" reads "Hi x".
        return url + " " + status + " " + text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * The latest dialog still showing, else the latest shown.
     */
    private static Dialog dialog() {
        // Searches newest first; getLatestDialog may give null when no dialog was ever shown.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The visible, topmost WebView of the latest dialog still showing, or null.
     */
    private static WebView windowWebView() {
        Dialog window = dialog();
        // Null when there is no dialog or it has no window yet; otherwise the search starts at the
        // decor view.
        return window == null || window.getWindow() == null ? null : webView(window.getWindow().getDecorView());
    }

    /**
     * The user tapping the first item of the latest list dialog that contains the text.
     */
    public String choose(String text) throws Exception {
        Dialog shown = dialog();
        // Only an AlertDialog's list is searched, matching each item's string form against the
        // text.
        ListView list = shown instanceof AlertDialog ? ((AlertDialog) shown).getListView() : null;
        if (list == null) return "no list is open";
        for (int i = 0; i < list.getCount(); i++) {
            if (!String.valueOf(list.getItemAtPosition(i)).contains(text)) continue;
            // The item view is built fresh from the adapter, because the list holds no laid-out
            // children to click.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
            pump();
            return "chose " + list.getItemAtPosition(i);
        }
        return "no item " + text;
    }

    /**
     * The latest window's page opening a popup on the user's tap: the engine asks the chrome client
     * for a new WebView through a WebViewTransport message, then loads the address in it.
     */
    public String popup(String address) throws Exception {
        // Needs a window WebView to exist. The handler runs when the app sends the message back,
        // capturing the WebView it placed in the transport.
        WebView opener = windowWebView();
        WebView[] popup = new WebView[1];
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper(), sent -> {
            popup[0] = ((WebView.WebViewTransport) sent.obj).getWebView();
            return true;
        }), 0, transport);
        // The pump runs that message. Without it, popup[0] would still be empty even if the app
        // accepted.
        boolean opened = shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, message);
        pump();
        if (!opened || popup[0] == null) return "popup refused";
        // window() finds the popup only if the app added it, visible, after the opener in the
        // dialog's view tree.
        return "popup opened; window " + window(address);
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture, no redirect and no headers, as for a link the user
        // tapped.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * The last visible WebView below the given view.
     */
    private static WebView webView(View view) {
        // An invisible view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof WebView) return (WebView) view;
        WebView found = null;
        if (view instanceof ViewGroup) {
            // Later children draw on top, so the last match in depth-first order wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView child = webView(((ViewGroup) view).getChildAt(i));
                if (child != null) found = child;
            }
        }
        return found;
    }

    /**
     * The user tapping the latest dialog's button with that text; answers the notice shown after.
     */
    public String click(String text) throws Exception {
        // findViewsWithText matches views whose text contains the given text, ignoring case. The
        // first Button among them is clicked, and on success the method returns the requested
        // text.
        View root = dialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                view.performClick();
                pump();
                return text;
            }
        }
        return "no button " + text;
    }

    /**
     * The texts the latest dialog shows, joined.
     */
    public String notices() {
        return texts(dialog().getWindow().getDecorView()).trim();
    }

    private static String texts(View view) {
        // Buttons are TextViews, so they are excluded to leave button labels out.
        if (view instanceof TextView && !(view instanceof Button)) return ((TextView) view).getText() + " ";
        StringBuilder out = new StringBuilder();
        // A ListView's items are read from its adapter rather than from child views, which may not
        // be laid out.
        if (view instanceof ListView) {
            for (int i = 0; i < ((ListView) view).getCount(); i++) out.append(((ListView) view).getItemAtPosition(i)).append(" ");
            return out.toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Puts a file in the device's document storage; answers its content uri.
     */
    public static Uri file(String name, byte[] bytes) throws Exception {
        // Ensures the folder exists, then writes the file, replacing any file of that name.
        storage();
        Files.write(new File(DocumentsStandIn.folder, name).toPath(), bytes);
        return DocumentsStandIn.uri(name);
    }

    /**
     * Synchronized so that concurrent first calls create one folder. The folder is static, so
     * every Page in the JVM shares it.
     */
    private static synchronized void storage() {
        try {
            if (DocumentsStandIn.folder == null) DocumentsStandIn.folder = Files.createTempDirectory("device-documents").toFile();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Intent launch(String action, String name) {
        Uri uri = DocumentsStandIn.uri(name);
        // A short action gets the standard prefix: "VIEW" becomes "android.intent.action.VIEW".
        Intent intent = new Intent(action.startsWith("android.") ? action : "android.intent.action." + action);
        // SEND carries the uri as a stream extra with its MIME type; any other action carries it
        // as the intent's data.
        if (intent.getAction().equals(Intent.ACTION_SEND)) intent.putExtra(Intent.EXTRA_STREAM, uri).setType("application/vnd.geogebra.file");
        else intent.setData(uri);
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * The user answering the open system picker with that file of the device storage (made empty
     * for a new document), or cancelling it with null. The result carries the grants the picker
     * asked for.
     */
    public String pick(String name) throws Exception {
        // The settle gives the app time to start its picker before the started activities are
        // read.
        settle(200);
        capturePicker();
        if (picker == null) return "no picker is open";
        Intent data = null;
        if (name != null) {
            File file = new File(DocumentsStandIn.folder, name);
            // A missing file is created empty, as a picker creating a new document would return.
            if (!file.exists()) file.createNewFile();
            // Grants only the read, write and persistable flags the picker's intent itself
            // carried. For a picker asking read and persistable, the result gets those two.
            data = new Intent().setData(DocumentsStandIn.uri(name)).addFlags(picker.intent.getFlags()
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        }
        String action = picker.intent.getAction();
        // Goes through the activity's result registry, so the result reaches the launcher that
        // registered that request code.
        activity.getActivityResultRegistry().dispatchResult(picker.requestCode, name == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        // Cleared so a second pick without a new picker reports that none is open.
        picker = null;
        settle(300);
        return action + (name == null ? " cancelled" : " answered with " + name);
    }

    /**
     * Keeps the latest activity the app started for a result (a picker); plain starts such as the
     * share chooser carry no request code.
     */
    private void capturePicker() {
        // Drains every pending start-for-result entry. The last one with a request code that is
        // not a permission request is kept.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (started.requestCode >= 0 && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) picker = started;
        }
    }

    /**
     * Process death: the activity's state is saved, it is destroyed, and a new one is created
     * from that state with the same intent.
     */
    public void recreate() throws Exception {
        // The picker is captured before destruction so pick() can still answer it through the new
        // activity's registry after recreation.
        settle(200);
        capturePicker();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Intent intent = activity.getIntent();
        controller.pause().stop().destroy();
        pump();
        // Old listener ids belonged to the destroyed bridge, so they are dropped; listen lines
        // must be played again.
        listeners.clear();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup(state);
        // Rebinds activity, bridge and WebView to the new instance and marks its startup scripts
        // as seen.
        attach();
        settle(300);
    }

    /**
     * What the system was handed: the share chooser's file, the clipboard, or the print job.
     */
    public String show(String what) throws Exception {
        // The settle lets the app finish handing its data to the system before it is read.
        settle(200);
        ContentResolver resolver = activity.getContentResolver();
        if (what.equals("share")) {
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            if (chooser == null) return "nothing was shared";
            // The shared file is the stream extra of the intent wrapped in the chooser; its bytes
            // are read through the resolver.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            return "chooser " + chooser.getAction() + " with " + send.getAction() + " " + send.getType() + " " + uri
                + " (" + read(resolver, uri).length + " bytes)";
        }
        if (what.equals("clipboard")) {
            ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
            if (clip == null) return "clipboard empty";
            ClipData.Item item = clip.getItemAt(0);
            return "clipboard " + clip.getDescription().getMimeType(0) + " " + (item.getUri() == null ? item.getText()
                : item.getUri() + " (" + read(resolver, item.getUri()).length + " bytes)");
        }
        if (what.equals("print")) {
            PrintStandIn.Job job;
            // The job list is shared with the print code, so it is read under its lock; jobs are
            // taken oldest first.
            synchronized (PrintStandIn.JOBS) {
                if (PrintStandIn.JOBS.isEmpty()) return "no print job";
                job = PrintStandIn.JOBS.remove(0);
            }
            File pdf = File.createTempFile("print", ".pdf");
            return "print job " + job.name + " " + job.attributes.getMediaSize().getId()
                + (job.attributes.getMediaSize().isPortrait() ? " portrait" : " landscape") + ": " + spool(job, pdf);
        }
        return "unknown system part " + what;
    }

    /**
     * Runs a print job as the spooler would: layout, then writing all pages into the file.
     */
    public String spool(PrintStandIn.Job job, File pdf) throws Exception {
        // Slot 0 gets the layout outcome and slot 1 the write outcome. Slot 1 is polled, because
        // the adapter may call back from another thread.
        String[] result = new String[2];
        // Reset so that only pages written for this job are reported.
        PdfDocumentStandIn.written = new ArrayList<>();
        // The print dialog completes the app's attributes with the chosen printer's settings.
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(job.attributes.getMediaSize())
            .setResolution(new PrintAttributes.Resolution("stand-in", "300 dpi", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
        job.adapter.onStart();
        // A null old-attributes argument marks this as the first layout.
        job.adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { result[0] = info.getName() + ", " + info.getPageCount() + " page"; }
            @Override public void onLayoutFailed(CharSequence error) { result[0] = "layout failed: " + error; }
        }, null);
        job.adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES},
            ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE),
            new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override public void onWriteFinished(PageRange[] pages) { result[1] = "written"; }
                @Override public void onWriteFailed(CharSequence error) { result[1] = "write failed: " + error; }
                @Override public void onWriteCancelled() { result[1] = "write cancelled"; }
            });
        // Waits up to about 1000 × 10 ms for a write callback, pumping the main looper meanwhile.
        for (int i = 0; i < 1000 && result[1] == null; i++) settle(10);
        job.adapter.onFinish();
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        StringBuilder pages = new StringBuilder();
        for (android.graphics.Bitmap page : PdfDocumentStandIn.written) {
            pages.append("; page ").append(page.getWidth()).append("x").append(page.getHeight()).append(" pt, image at ").append(drawn(page));
        }
        // The first five bytes show the file's header, such as "%PDF-" for a PDF.
        return result[0] + "; " + result[1] + ", " + bytes.length + " bytes starting "
            + new String(bytes, 0, Math.min(5, bytes.length), StandardCharsets.US_ASCII) + pages;
    }

    /**
     * The box (left,top-right,bottom in points) of the page's pixels that something was drawn on.
     */
    private static String drawn(android.graphics.Bitmap page) {
        // The box covers every pixel with non-zero alpha, with right and bottom exclusive. A page
        // with only pixel (10,20) drawn gives "10,20-11,21"; a right edge still at 0 means nothing
        // was drawn.
        int left = page.getWidth(), top = page.getHeight(), right = 0, bottom = 0;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                if (page.getPixel(x, y) >>> 24 == 0) continue;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x + 1);
                bottom = Math.max(bottom, y + 1);
            }
        }
        return right == 0 ? "nothing drawn" : left + "," + top + "-" + right + "," + bottom;
    }

    private static byte[] read(ContentResolver resolver, Uri uri) throws Exception {
        // Reads the whole stream and closes it, even on failure.
        try (java.io.InputStream in = resolver.openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * A WebView microphone request reaching the bridge WebView's chrome client; answers
     * "granted" or "denied".
     */
    public String microphone(String origin, String... resources) {
        // Only a synchronous grant or deny from the client is reported; an answer given later
        // leaves "unanswered". A grant counts whatever resources it names.
        String[] result = {"unanswered"};
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { result[0] = "granted"; }
            @Override public void deny() { result[0] = "denied"; }
        });
        return result[0];
    }
}
