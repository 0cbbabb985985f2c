/*
 * Exercises the TeacherAndroid plugin's custom-model features through Page.call: saving, listing,
 * selecting and removing AI and voice profiles, chatting and transcribing through them, and
 * cancelling a request. Answers are unwrapped with value and refusal from
 * TeacherAndroidPlatformTest, which first assert the success flag. Chat and transcribe requests
 * quote a generation number taken from the platform state. custom() both switches to custom mode
 * and returns the generation that later chat requests must quote.
 */
package cn.seldevex.geometry.workbench;

import static cn.seldevex.geometry.workbench.TeacherAndroidPlatformTest.refusal;
import static cn.seldevex.geometry.workbench.TeacherAndroidPlatformTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import cn.seldevex.geometry.workbench.start.Page;
import cn.seldevex.geometry.workbench.stubs.ModelStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeacherAndroidCustomTest {
    private Page page;

    @Before
    public void setUp() {
        page = new Page(null);
    }

    /**
     * Wraps the profiles method, so each call names the profile kind, the operation, an optional
     * value and an optional target id; a null value or id is passed on as given.
     */
    private JSONObject profiles(String kind, String op, JSONObject value, String id) throws Exception {
        return page.call("TeacherAndroid", "profiles", new JSONObject().put("kind", kind).put("op", op)
            .put("value", value).put("id", id));
    }

    /**
     * Returns the state after a save, which holds activeId and the profiles list.
     */
    private JSONObject save(String kind, JSONObject value) throws Exception {
        return (JSONObject) value(profiles(kind, "save", value, null));
    }

    private static JSONObject ai(String endpoint) throws Exception {
        return new JSONObject().put("endpoint", endpoint).put("model", "deepseek-chat").put("key", ModelStandIn.KEY);
    }

    /**
     * Switching the mode yields a new generation, and requests quoting any other generation are
     * refused.
     */
    private long custom() throws Exception {
        JSONObject state = (JSONObject) value(page.call("TeacherAndroid", "platform", new JSONObject()
            .put("command", "setMode").put("argument", new JSONObject().put("mode", "custom"))));
        return state.getLong("generation");
    }

    /**
     * requestId is built from the text's hashCode, so two chats with the same text share an id.
     */
    private JSONObject chat(long generation, String text) throws Exception {
        return new JSONObject().put("generation", generation).put("requestId", "r-" + text.hashCode())
            .put("payload", new JSONObject().put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", text))));
    }

    @Test
    public void profilesAreSavedListedSelectedAndRemovedWithoutTheirKeys() throws Exception {
        JSONObject first = save("ai", ai("https://api.deepseek.com").put("rememberKey", true));
        String remembered = first.getString("activeId");
        JSONObject second = save("ai", ai("https://api.deepseek.com/v1").put("name", "第二个"));
        JSONObject voice = save("voice", new JSONObject().put("mode", "openai").put("endpoint", "https://api.deepseek.com/v1")
            .put("model", "whisper-1").put("key", ModelStandIn.KEY));
        JSONObject list = (JSONObject) value(profiles("ai", "list", null, null));
        // Neither the AI profile list nor the saved voice state may contain the key in any field.
        assertFalse(list.toString() + voice, (list.toString() + voice).contains(ModelStandIn.KEY));
        JSONArray rows = list.getJSONArray("profiles");
        // The bare host endpoint is listed with the chat/completions path appended.
        assertEquals("https://api.deepseek.com/chat/completions", rows.getJSONObject(0).getString("endpoint"));
        assertTrue(rows.getJSONObject(0).getBoolean("rememberKey"));
        assertFalse(rows.getJSONObject(1).getBoolean("rememberKey"));
        // A profile saved with a key but without rememberKey still reports hasKey as true.
        assertTrue(rows.getJSONObject(1).getBoolean("hasKey"));
        assertEquals(second.getString("activeId"), list.getString("activeId"));
        // Selecting by id makes the first profile active again; removing it afterwards leaves the
        // second one active.
        assertEquals(remembered, ((JSONObject) value(profiles("ai", "select", null, remembered))).getString("activeId"));
        JSONObject removed = (JSONObject) value(profiles("ai", "remove", null, remembered));
        assertEquals(1, removed.getJSONArray("profiles").length());
        assertEquals(second.getString("activeId"), removed.getString("activeId"));
        assertEquals("模型配置已不存在", refusal(profiles("ai", "select", null, remembered)));
        assertEquals("接口地址无效，远程服务必须使用 HTTPS", refusal(profiles("ai", "save", ai("http://models.example.com"), null)));
    }

    @Test
    public void customChatGoesThroughActiveProfileOrDraftOnlyInCustomMode() throws Exception {
        save("ai", ai("https://api.deepseek.com").put("rememberKey", true));
        long platformGeneration = ((JSONObject) value(page.call("TeacherAndroid", "platform", new JSONObject().put("command", "status")))).getLong("generation");
        // A generation read before switching to custom mode is refused, so custom chat works only
        // after custom() has run.
        assertEquals("AI 服务模式已变更，请重试", refusal(page.call("TeacherAndroid", "custom", chat(platformGeneration, "你好"))));
        long generation = custom();
        JSONObject answer = (JSONObject) value(page.call("TeacherAndroid", "custom", chat(generation, "你好")));
        assertEquals(200, answer.getInt("status"));
        assertTrue(answer.toString().contains("模型回答：你好"));
        // A draft profile in the request replaces the active one for that call, which shows in its
        // model name coming back in the answer.
        JSONObject draft = chat(generation, "草稿").put("draft", ai("https://api.deepseek.com/v1").put("model", "deepseek-reasoner"));
        assertTrue(value(page.call("TeacherAndroid", "custom", draft)).toString().contains("deepseek-reasoner"));
        assertEquals("AI 服务模式已变更，请重试", refusal(page.call("TeacherAndroid", "custom", chat(generation - 1, "旧请求"))));
        // The echoed reply would carry the key, so the answer is refused rather than returned.
        assertEquals("服务响应包含本机凭据", refusal(page.call("TeacherAndroid", "custom", chat(generation, "重复 " + ModelStandIn.KEY))));
    }

    @Test
    public void storedKeyIsKeptForTheSameAddressAndDroppedForAnother() throws Exception {
        String id = save("ai", ai("https://api.deepseek.com").put("rememberKey", true)).getString("activeId");
        long generation = custom();
        // Saving again under the same id and endpoint but with no key keeps the stored key, so the
        // next chat still gets status 200.
        save("ai", new JSONObject().put("id", id).put("endpoint", "https://api.deepseek.com").put("model", "deepseek-chat"));
        assertEquals(200, ((JSONObject) value(page.call("TeacherAndroid", "custom", chat(generation, "同一地址")))).getInt("status"));
        // Changing the endpoint on the same id drops the key: hasKey turns false and the next chat
        // gets 401.
        JSONObject moved = save("ai", new JSONObject().put("id", id).put("endpoint", "https://api.deepseek.com/v1").put("model", "deepseek-chat"));
        assertFalse(moved.getJSONArray("profiles").getJSONObject(0).getBoolean("hasKey"));
        assertEquals(401, ((JSONObject) value(page.call("TeacherAndroid", "custom", chat(generation, "新地址")))).getInt("status"));
    }

    @Test
    public void atMostTwentyProfilesAreKept() throws Exception {
        // Twenty saves reach the limit, so the twenty-first is refused.
        for (int i = 0; i < 20; i++) save("ai", ai("https://api.deepseek.com").put("name", "模型" + i));
        assertEquals("最多保存 20 个模型配置", refusal(profiles("ai", "save", ai("https://api.deepseek.com"), null)));
    }

    @Test
    public void transcribesACheckedWavThroughTheVoiceProfile() throws Exception {
        save("voice", new JSONObject().put("mode", "openai").put("endpoint", "https://api.deepseek.com/v1")
            .put("model", "whisper-1").put("key", ModelStandIn.KEY));
        // Transcription quotes the status generation and needs no switch to custom mode.
        long generation = ((JSONObject) value(page.call("TeacherAndroid", "platform", new JSONObject().put("command", "status")))).getLong("generation");
        JSONObject request = new JSONObject().put("generation", generation).put("requestId", "v-1")
            .put("audio", Base64.encodeToString(Page.wav(1, 16000), Base64.NO_WRAP));
        JSONObject answer = (JSONObject) value(page.call("TeacherAndroid", "transcribe", request));
        assertEquals("录音 1.00 秒", answer.getJSONObject("body").getString("text"));
        // Only the second argument of Page.wav changes, from 16000 to 8000, and the same request
        // is then refused as an invalid recording format.
        request.put("audio", Base64.encodeToString(Page.wav(1, 8000), Base64.NO_WRAP));
        assertTrue(refusal(page.call("TeacherAndroid", "transcribe", request)).startsWith("录音格式无效"));
    }

    @Test
    public void cancelStopsARequestInFlight() throws Exception {
        save("ai", ai("https://api.deepseek.com").put("rememberKey", true));
        JSONObject slow = chat(custom(), "请慢慢回答");
        // send returns a reply id at once and leaves the custom chat running in the background.
        String id = page.send("TeacherAndroid", "invoke", new JSONObject().put("method", "custom").put("value", slow));
        // The pause lets the slow request get under way before it is cancelled by its requestId.
        Thread.sleep(500);
        value(page.call("TeacherAndroid", "cancel", new JSONObject().put("requestId", slow.getString("requestId"))));
        // The pending invoke ends with the cancelled-or-timed-out refusal within the 5000 ms
        // await.
        assertEquals("请求已取消或超时", refusal(page.await(id, 5000)));
    }
}
