/*
 * Connects the web layer to the native AI side. invoke routes each JS request by method name and
 * answers {value}, or rejects with the NativePolicy.Failure message. It also keeps the microphone
 * gate: MainActivity reports touches and space-key presses, the page is asked whether they hit
 * the enabled microphone button, and a confirmed gesture arms one WebView microphone grant.
 * RECORD_AUDIO is declared as the permission alias "microphone" for Capacitor's requestPermissions.
 */
package cn.seldevex.geometry.workbench;

import android.Manifest;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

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

    @Override
    public void load() {
        active = this;
    }

    @PluginMethod
    public void invoke(PluginCall call) {
        JSObject request = call.getObject("value", new JSObject());
        try {
            switch (call.getString("method", "")) {
                default -> throw new NativePolicy.Failure("未知的 Android 操作");
            }
        } catch (NativePolicy.Failure failure) {
            call.reject(failure.getMessage());
        }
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
    }
}
