/*
 * Drives MainActivity through the Page helper under Robolectric to check startup, microphone
 * grants, a permission alias and inset padding. Each test builds its own Page and reads results
 * from its bridge, web view, activity and recorded output. The microphone tests depend on call
 * order: a touch or space() followed by a confirming answer arms one grant, and the next
 * microphone request uses it up.
 */
package cn.seldevex.geometry.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.PermissionRequest;

import cn.seldevex.geometry.workbench.start.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    @Test
    public void startsBridgeWithBothPluginsAndLocalPage() {
        Page page = new Page(null);
        assertNotNull(page.bridge.getPlugin("TeacherAndroid"));
        assertNotNull(page.bridge.getPlugin("TeacherDocuments"));
        assertEquals("https://localhost", shadowOf(page.web).getLastLoadedUrl().replaceAll("/$", ""));
    }

    @Test
    public void microphoneIsGrantedOnceAfterConfirmedTouch() throws Exception {
        Page page = new Page(null);
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.touch(10, 10);
        page.answer("true");
        assertEquals("granted", page.microphone("https://localhost", AUDIO));
        // The first grant used up the arming, so the same origin asking again straight after is
        // denied.
        assertEquals("denied", page.microphone("https://localhost", AUDIO));
        // space() followed by a confirming answer arms the grant again, and the origin with a
        // trailing slash still counts as the local one.
        page.space();
        page.answer("true");
        assertEquals("granted", page.microphone("https://localhost/", AUDIO));
    }

    @Test
    public void microphoneIsDeniedWithoutConfirmationPermissionOrLocalOrigin() throws Exception {
        Page page = new Page(null);
        page.touch(10, 10);
        page.answer("true");
        // A confirmed touch is not enough while the app itself lacks RECORD_AUDIO.
        assertEquals("denied", page.microphone("https://localhost", AUDIO));
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.touch(10, 10);
        page.answer("false");
        assertEquals("denied", page.microphone("https://localhost", AUDIO));
        page.touch(10, 10);
        page.answer("true");
        // Only the local origin is accepted, even when the app holds the permission and the
        // gesture was confirmed.
        assertEquals("denied", page.microphone("https://evil.example", AUDIO));
        page.touch(10, 10);
        page.answer("true");
        // A request that adds video capture to audio capture is refused as a whole.
        assertEquals("denied", page.microphone("https://localhost", AUDIO, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        // A confirmed gesture arms the microphone for 2 seconds only.
        page.touch(10, 10);
        page.answer("true");
        page.play("{\"wait\":2500}");
        assertEquals("denied", page.microphone("https://localhost", AUDIO));
    }

    @Test
    public void pageAsksForTheMicrophoneByItsAlias() throws Exception {
        Page page = new Page(null);
        String request = "{\"plugin\":\"TeacherAndroid\",\"method\":\"requestPermissions\",\"value\":{\"permissions\":[\"microphone\"]},\"async\":true}";
        for (String answer : new String[] {"deny", "grant"}) {
            page.play(request);
            // Each round answers the system prompt for RECORD_AUDIO, first with deny and then with
            // grant, and awaits the async reply, so the output holds a denied result and then a
            // granted one, both reported under the microphone alias.
            page.play("{\"" + answer + "\":\"RECORD_AUDIO\"}");
            page.play("{\"await\":true}");
        }
        assertTrue(page.output.toString(), page.output.contains("TeacherAndroid.requestPermissions -> {\"microphone\":\"denied\"}"));
        assertEquals("TeacherAndroid.requestPermissions -> {\"microphone\":\"granted\"}", page.output.get(page.output.size() - 1));
    }

    @Test
    public void contentIsPaddedBySystemBarsButNotBelowTheKeyboard() throws Exception {
        Page page = new Page(null);
        String bars = "\"left\":8,\"top\":24,\"right\":0,\"bottom\":48";
        // Without a keyboard, each of the four bar sizes becomes the content padding unchanged.
        assertEquals("content padding left 8, top 24, right 0, bottom 48", page.insets(new JSONObject("{" + bars + "}")));
        // With the keyboard shown only the bottom changes, from 48 to 0; the other sides keep the
        // bar sizes.
        assertEquals("content padding left 8, top 24, right 0, bottom 0 with the keyboard shown",
            page.insets(new JSONObject("{" + bars + ",\"keyboard\":true}")));
    }
}
