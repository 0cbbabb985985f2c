/*
 * Covers the TeacherAndroid platform mode: sign-in, account and ledger reads, platform requests,
 * the outbox, the account page window and a session kept across activity restarts. The static
 * value and refusal helpers unwrap a bridge answer after asserting its success flag, and other
 * test classes import them. login runs the whole sign-in sequence and returns the authenticated
 * state. The generation in that state feeds chat and outbox requests, which are then checked
 * against both that generation and the signed-in user id 1001.
 */
package cn.seldevex.geometry.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import cn.seldevex.geometry.workbench.start.Page;
import cn.seldevex.geometry.workbench.stubs.PlatformStandIn;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TeacherAndroidPlatformTest {
    /**
     * Fails with the whole answer as its message unless success is true, then returns data.value,
     * which may be of any JSON type.
     */
    static Object value(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data").get("value");
    }

    /**
     * The mirror of value: requires success to be false and returns the error message text.
     */
    static String refusal(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    static JSONObject platform(Page page, String command) throws Exception {
        return page.call("TeacherAndroid", "platform", new JSONObject().put("command", command));
    }

    /**
     * Runs the steps in this order: start, check that a second start stays pending, check the
     * sign-in window's text, wait, then poll.
     */
    static JSONObject login(Page page) throws Exception {
        JSONObject started = (JSONObject) value(platform(page, "login"));
        assertEquals("pending", started.getJSONObject("login").getString("status"));
        // A second login shows the open sign-in page again instead of ending it.
        assertEquals("pending", ((JSONObject) value(platform(page, "login"))).getJSONObject("login").getString("status"));
        assertTrue(page.window(""), page.window("").contains("已授权桌面端登录"));
        // The poll that follows the 3100 ms pause must report authenticated.
        Thread.sleep(3100);
        JSONObject state = (JSONObject) value(platform(page, "poll"));
        assertTrue(state.toString(), state.getBoolean("authenticated"));
        return state;
    }

    /**
     * owner goes into expectedUserId, and a random requestId keeps each chat distinct.
     */
    private static JSONObject chat(JSONObject state, long owner) throws Exception {
        return new JSONObject().put("action", "chat").put("generation", state.getLong("generation"))
            .put("expectedUserId", owner).put("requestId", UUID.randomUUID().toString())
            .put("payload", new JSONObject().put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", "你好"))));
    }

    @Test
    public void signsInReadsAccountAndLedgerAndLogsOut() throws Exception {
        Page page = new Page(null);
        // Listening before login makes platformState events show up in page.output, so the
        // approval event can be checked afterwards.
        page.listen("TeacherAndroid", "platformState");
        login(page);
        assertTrue(page.output.stream().anyMatch(line -> line.startsWith("event platformState") && line.contains("\"approved\"")));
        JSONObject status = (JSONObject) value(platform(page, "status"));
        assertEquals(1001, status.getJSONObject("user").getLong("id"));
        assertEquals("CNY", ((JSONObject) value(platform(page, "ledger"))).getString("currency"));
        // openAccount answers true and opens the account page window.
        assertEquals(true, value(platform(page, "openAccount")));
        assertTrue(page.window("").contains("账户与充值"));
        // With no sign-in pending, cancelLogin leaves the open account page working.
        value(platform(page, "cancelLogin"));
        // The account page URL with an order id still loads with status 200 after cancelLogin.
        assertTrue(page.window("https://www.workbench.example/desktop-ai/account.php?orderId=77").contains(" 200 "));
        JSONObject out = (JSONObject) value(platform(page, "logout"));
        assertFalse(out.getBoolean("authenticated"));
        // After logout the ledger is refused until the user signs in again.
        assertEquals("请先登录平台 AI", refusal(platform(page, "ledger")));
    }

    @Test
    public void requestsGoOnlyForTheSignedInAccountAndCurrentGeneration() throws Exception {
        Page page = new Page(null);
        JSONObject state = login(page);
        JSONObject answer = (JSONObject) value(page.call("TeacherAndroid", "platformRequest", chat(state, 1001)));
        assertEquals(200, answer.getInt("status"));
        assertTrue(answer.toString().contains("收到：你好"));
        // The chat that just succeeded appears as the first ledger entry, described as chat.
        JSONArray ledger = ((JSONObject) value(platform(page, "ledger"))).getJSONArray("entries");
        assertEquals("chat", ledger.getJSONObject(0).getString("description"));
        // An expectedUserId other than the signed-in 1001 is refused with the same message as a
        // stale generation.
        assertEquals("平台模式或登录账号已变更，请重试", refusal(page.call("TeacherAndroid", "platformRequest", chat(state, 4242))));
        JSONObject stale = chat(state, 1001).put("generation", state.getLong("generation") - 1);
        assertEquals("平台模式或登录账号已变更，请重试", refusal(page.call("TeacherAndroid", "platformRequest", stale)));
        // An unknown action such as admin is refused.
        assertEquals("不支持的平台请求", refusal(page.call("TeacherAndroid", "platformRequest", chat(state, 1001).put("action", "admin"))));
        // A maxResponseBytes of 5 is refused as an invalid response size limit.
        assertEquals("响应大小限制无效", refusal(page.call("TeacherAndroid", "platformRequest", chat(state, 1001).put("maxResponseBytes", 5))));
    }

    @Test
    public void outboxKeepsRecordsPerAccountAndRefusesCredentials() throws Exception {
        Page page = new Page(null);
        JSONObject state = login(page);
        String id = UUID.randomUUID().toString();
        // The record names its owner 1001, matching the signed-in account, and carries the scope
        // ids and the response text.
        JSONObject record = new JSONObject().put("version", 1).put("ownerUserId", 1001).put("requestId", id)
            .put("scope", new JSONObject().put("documentId", UUID.randomUUID().toString())
                .put("conversationId", UUID.randomUUID().toString()).put("pageId", "p-1"))
            .put("response", new JSONObject().put("text", "回答"));
        JSONObject put = new JSONObject().put("operation", "put").put("generation", state.getLong("generation"))
            .put("ownerUserId", 1001).put("record", record);
        assertEquals(true, value(page.call("TeacherAndroid", "outbox", put)));
        // The list request is a copy made through toString, so removing record from it leaves put
        // untouched.
        JSONObject list = new JSONObject(put.toString()).put("operation", "list");
        list.remove("record");
        assertEquals(id, ((JSONArray) value(page.call("TeacherAndroid", "outbox", list))).getJSONObject(0).getString("requestId"));
        JSONObject remove = new JSONObject(list.toString()).put("operation", "remove").put("requestId", id);
        assertEquals(true, value(page.call("TeacherAndroid", "outbox", remove)));
        assertEquals(0, ((JSONArray) value(page.call("TeacherAndroid", "outbox", list))).length());
        // record is the same object that put holds, so adding token here makes the next put carry
        // a credential field, which is refused.
        record.put("token", "x");
        assertEquals("服务响应包含凭据字段", refusal(page.call("TeacherAndroid", "outbox", put)));
    }

    @Test
    public void accountPageClosesOnlyWhenThePlatformConfirmsThePaidOrder() throws Exception {
        Page page = new Page(null);
        login(page);
        value(platform(page, "openAccount"));
        page.window("");
        Dialog window = ShadowDialog.getLatestDialog();
        // Order 77 loads with status 200, but after pumping the window is still showing because
        // that order was never marked paid.
        assertTrue(page.window("https://www.workbench.example/desktop-ai/account.php?orderId=77").contains(" 200 "));
        Thread.sleep(500);
        page.pump();
        assertTrue(window.isShowing());
        // An address outside the platform is refused in the account window.
        assertTrue(page.window("https://example.org/pay").startsWith("refused"));
        // Marking order 78 as paid lets loading its page close the window.
        PlatformStandIn.PAID.add(78L);
        page.window("https://www.workbench.example/desktop-ai/account.php?orderId=78");
        // Polls for up to 200 rounds of 10 ms, about two seconds, pumping the main looper each
        // time so the close can run.
        for (int i = 0; i < 200 && window.isShowing(); i++) {
            Thread.sleep(10);
            page.pump();
        }
        assertFalse(window.isShowing());
    }

    @Test
    public void sessionSurvivesRestartUntilRevokedOrExpired() throws Exception {
        Page first = new Page(null);
        login(first);
        // Destroying the first activity and building a new Page shows that the session comes back
        // from NativeVault.
        first.controller.pause().stop().destroy();
        Page second = new Page(null);
        assertEquals(1001, ((JSONObject) value(platform(second, "status"))).getJSONObject("user").getLong("id"));

        // The service revokes the token: the next call gets 401 and the session is cleared.
        NativeVault vault = new NativeVault(RuntimeEnvironment.getApplication());
        // 1 << 20 is 1048576 characters, a read limit large enough for the stored state.
        String sealed = new JSONObject(vault.read("platform-state", 1 << 20)).getString("session");
        // The session is sealed under the NativePolicy.API label, so unsealing with that label
        // yields the token.
        String token = new JSONObject(vault.unseal(NativePolicy.API, sealed)).getString("token");
        HttpURLConnection revoke = (HttpURLConnection) new URL(NativePolicy.API).openConnection();
        revoke.setDoOutput(true);
        revoke.setRequestProperty("Authorization", "Bearer " + token);
        revoke.getOutputStream().write("{\"action\":\"logout\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, revoke.getResponseCode());
        assertFalse(((JSONObject) value(platform(second, "status"))).getBoolean("authenticated"));

        // An expired sealed session is not signed in after a restart.
        second.controller.pause().stop().destroy();
        // An expiresAt 1000 ms in the past makes the session expired, while every other field
        // keeps a valid shape.
        String expired = new JSONObject().put("endpoint", NativePolicy.API).put("token", token)
            .put("expiresAt", System.currentTimeMillis() - 1000).put("user", new JSONObject().put("id", 1001).put("name", "示例教师")).toString();
        // Written in the same shape the app stores: mode platform, with the session sealed under
        // the API label.
        vault.write("platform-state", new JSONObject().put("mode", "platform").put("session", vault.seal(NativePolicy.API, expired)).toString());
        Page third = new Page(null);
        assertFalse(((JSONObject) value(platform(third, "status"))).getBoolean("authenticated"));
    }
}
