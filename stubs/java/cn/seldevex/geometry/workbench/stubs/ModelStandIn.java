/*
 * Stand-in for a model service used by custom profiles (api.deepseek.com), which can't be had
 * here. Chat completions answer in the OpenAI chat shape with content computed from the last user
 * message (one that asks "慢慢" is answered after 10 s, so a request can be cancelled in flight);
 * transcriptions read the multipart WAV and answer its length in seconds. Both refuse a missing or
 * wrong Bearer key with 401; KEY is the one key it takes.
 */
package cn.seldevex.geometry.workbench.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ModelStandIn implements HttpHandler {
    public static final String KEY = "sk-stand-in-0123456789";

    @Override
    public void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        if (!("Bearer " + KEY).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            StandInServer.send(exchange, 401, "application/json", "{\"error\":{\"message\":\"invalid api key\"}}");
            return;
        }
        byte[] body = StandInServer.body(exchange);
        try {
            switch (path) {
                case "/chat/completions", "/v1/chat/completions" -> chat(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                case "/audio/transcriptions", "/v1/audio/transcriptions", "/v1/tools/asr" -> transcribe(exchange, body);
                default -> StandInServer.send(exchange, 404, "application/json", "{\"error\":{\"message\":\"not found\"}}");
            }
        } catch (Exception e) {
            StandInServer.send(exchange, 400, "application/json", "{\"error\":{\"message\":\"bad request\"}}");
        }
    }

    private static void chat(HttpExchange exchange, JSONObject request) throws Exception {
        String question = PlatformStandIn.lastUserMessage(request);
        if (question.contains("慢慢")) Thread.sleep(10000);
        PlatformStandIn.json(exchange, 200, new JSONObject().put("object", "chat.completion")
            .put("model", request.optString("model"))
            .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("finish_reason", "stop")
                .put("message", new JSONObject().put("role", "assistant").put("content", "模型回答：" + question))))
            .put("usage", new JSONObject().put("prompt_tokens", question.length()).put("completion_tokens", 4)));
    }

    /**
     * Finds the "file" part of the multipart body and answers the WAV's length: (size - 44) bytes
     * at 32000 bytes a second.
     */
    private static void transcribe(HttpExchange exchange, byte[] body) throws Exception {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int size = -1;
        for (String part : text.split(boundary)) {
            int headers = part.indexOf("\r\n\r\n");
            if (headers > 0 && part.substring(0, headers).toLowerCase(Locale.ROOT).contains("name=\"file\"")) {
                size = part.length() - headers - 4 - 2;
            }
        }
        if (size < 44) {
            StandInServer.send(exchange, 400, "application/json", "{\"error\":{\"message\":\"no audio file\"}}");
            return;
        }
        PlatformStandIn.json(exchange, 200, new JSONObject()
            .put("text", String.format(Locale.ROOT, "录音 %.2f 秒", (size - 44) / 32000.0)));
    }
}
