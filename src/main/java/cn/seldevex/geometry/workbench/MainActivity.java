/*
 * Hosts the Capacitor web app and adds the native hooks its two plugins rely on. onCreate prepares
 * document picking, registers the plugins before the bridge starts and restores picker state. It
 * then installs a microphone permission gate and system-bar padding. Touch-down positions and
 * first space-key presses are passed to TeacherAndroidPlugin before normal dispatch continues.
 */
package cn.seldevex.geometry.workbench;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.PermissionRequest;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before plugin registration and before super.onCreate, with the same saved bundle.
        TeacherDocumentsPlugin.prepareActivity(this, savedInstanceState);
        // Plugins must be registered before super.onCreate, which creates the bridge.
        registerPlugin(TeacherAndroidPlugin.class);
        registerPlugin(TeacherDocumentsPlugin.class);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the bridge exists; a null bridge stops the remaining setup.
        TeacherDocumentsPlugin.restorePickerState(bridge, savedInstanceState);
        if (bridge == null) return;
        // 仅当请求只含麦克风、来自本地页面、系统已授予录音权限且麦克风已预先启用时，才向 WebView 授予麦克风。
        bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                String[] resources = request.getResources();
                boolean audioOnly = resources.length == 1 && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0]);
                // The local origin is accepted with or without a trailing slash.
                boolean trustedOrigin = "https://localhost".equals(request.getOrigin().toString()) || "https://localhost/".equals(request.getOrigin().toString());
                boolean systemGranted = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                // consumeMicrophoneArm is evaluated last, so it runs only when the other three
                // checks pass; anything else is denied.
                if (audioOnly && trustedOrigin && systemGranted && TeacherAndroidPlugin.consumeMicrophoneArm()) request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                else request.deny();
            }
        });
        // 内容区按系统栏与刘海留出边距；键盘显示时不留底部边距，由 WebView 自行处理输入法。
        View root = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            // Bottom padding drops to 0 while the keyboard is visible.
            view.setPadding(bars.left, bars.top, bars.right, insets.isVisible(WindowInsetsCompat.Type.ime()) ? 0 : bars.bottom);
            // Returning CONSUMED stops child views from applying the same insets a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Requests an initial pass so the padding applies before any inset change arrives.
        ViewCompat.requestApplyInsets(root);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Called before super so the picker state lands in the same bundle.
        TeacherDocumentsPlugin.savePickerState(bridge, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only the first finger down is noted, in raw screen coordinates; the event is still
            // dispatched normally.
            TeacherAndroidPlugin.notePointerDown(event.getRawX(), event.getRawY());
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A repeat count of 0 means a held space key is reported only once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SPACE && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            TeacherAndroidPlugin.noteRecordingKey();
        }
        return super.dispatchKeyEvent(event);
    }
}
