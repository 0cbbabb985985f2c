/*
 * Keeps per-kind ("ai" or "voice") lists of model-service profiles in the vault as a JSON document
 * holding profiles, activeId and a revision counter that each change increments. API keys are
 * either sealed into a profile's "cipher" field, under a label binding kind, id, endpoint and
 * mode, or held only in memory for the session. Public methods are synchronized, so each
 * load–modify–write of the file and every access to the session map happens one at a time.
 * describe is the only view returned from change, and it never includes sealed ciphers.
 */
package cn.seldevex.geometry.workbench;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeProfiles {
    static final class Config {
        final String id;
        final String endpoint;
        final String model;
        final String mode;
        /**
         * Empty when neither a sealed nor a session key exists.
         */
        final String key;

        Config(String id, String endpoint, String model, String mode, String key) {
            this.id = id;
            this.endpoint = endpoint;
            this.model = model;
            this.mode = mode;
            this.key = key;
        }
    }

    private final NativeVault vault;
    private final boolean debug;
    /**
     * Session-only keys under "kind:id". They are never written to the vault and are lost when
     * this object is discarded.
     */
    private final Map<String, String> temporary = new HashMap<>();

    NativeProfiles(NativeVault vault, boolean debug) {
        this.vault = vault;
        this.debug = debug;
    }

    private JSONObject load(String kind) {
        NativePolicy.need("ai".equals(kind) || "voice".equals(kind), "未知的服务类型");
        String raw = vault.read(kind + "-profiles", NativePolicy.MIB);
        // A missing file acts as an empty list with no active profile and revision 0; the file is
        // capped at 1 MiB.
        JSONObject state = raw == null ? NativeJson.obj("profiles", new JSONArray(), "activeId", JSONObject.NULL, "revision", 0)
            : NativeJson.parse(raw);
        // Validation only reads the file, so a malformed or oversized list aborts without
        // overwriting what is stored.
        NativePolicy.need(state.optJSONArray("profiles") != null && state.optJSONArray("profiles").length() <= 20, "配置文件无效，已保留原文件");
        return state;
    }

    private JSONObject find(JSONObject state, String id) {
        JSONArray profiles = state.optJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.optJSONObject(i);
            NativePolicy.need(p != null, "配置文件无效");
            // Returns the first match; any entry that is not an object aborts the whole lookup.
            if (p.optString("id").equals(id)) return p;
        }
        return null;
    }

    private String key(String kind, JSONObject p) {
        String name = kind + ":" + p.optString("id");
        // Unseals with the same label used when sealing in change, so the cipher opens only with
        // the stored id, endpoint and mode. A sealed key takes precedence over a session key.
        return p.has("cipher")
            ? vault.unseal(name + ":" + p.optString("endpoint") + ":" + p.optString("mode"), p.optString("cipher"))
            : temporary.containsKey(name) ? temporary.get(name) : "";
    }

    synchronized Config current(String kind, String id) {
        JSONObject state = load(kind);
        // An empty or null id falls back to activeId. With no active profile nothing matches and
        // the call throws.
        String selected = id == null || id.isEmpty() ? state.optString("activeId", "") : id;
        JSONObject p = find(state, selected);
        NativePolicy.need(p != null, "请先选择并配置服务");
        return new Config(selected, p.optString("endpoint"), p.optString("model"), p.optString("mode"), key(kind, p));
    }

    synchronized int revision(String kind) {
        return load(kind).optInt("revision");
    }

    synchronized Config draft(String kind, JSONObject value) {
        return draft(kind, load(kind), value);
    }

    /**
     * Builds the effective Config without storing anything. Chat profiles get the
     * "/chat/completions" suffix. Voice profiles use "/audio/transcriptions" in openai mode. In
     * deepseek mode the suffix is empty, the model label is fixed and the address has a default.
     */
    private Config draft(String kind, JSONObject state, JSONObject value) {
        NativePolicy.need(value != null, "服务配置无效");
        String mode = "", route = "/chat/completions", model = value.optString("model", "").trim();
        String base = value.optString("endpoint", "");
        if ("voice".equals(kind)) {
            mode = value.optString("mode", "");
            NativePolicy.need(mode.equals("openai") || mode.equals("deepseek"), "请选择受支持的云端语音服务");
            if (mode.equals("deepseek")) {
                route = "";
                model = "DeepSeek 语音识别";
                if (base.isEmpty()) base = "https://api.deepseek.com/v1/tools/asr";
            } else route = "/audio/transcriptions";
        }
        // completeUrl passes an empty suffix, so the given path is kept as typed.
        String endpoint = NativePolicy.endpoint(base, value.optBoolean("completeUrl") ? "" : route, debug);
        NativePolicy.need(!model.isEmpty() && model.length() <= 256 && !model.contains("\r") && !model.contains("\n"), "请填写有效的模型名");
        String key = value.optString("key", "");
        // (?s) lets the pattern span line breaks, so a control character anywhere in the key, such
        // as CR, LF or tab, is rejected.
        NativePolicy.need(key.length() <= 4096 && !key.matches("(?s).*\\p{Cntrl}.*"), "API Key 格式无效");
        JSONObject previous = find(state, value.optString("id", ""));
        // Keep the stored key when the service address and mode are unchanged
        if (key.isEmpty() && !value.optBoolean("clearKey") && previous != null && endpoint.equals(previous.optString("endpoint")) && mode.equals(previous.optString("mode"))) {
            key = key(kind, previous);
        }
        // An empty id marks a profile not saved before; change then assigns a random UUID.
        return new Config(previous == null ? "" : previous.optString("id"), endpoint, model, mode, key);
    }

    private JSONObject describe(String kind, JSONObject state) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray profiles = state.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.getJSONObject(i);
            JSONObject clean = new JSONObject(p.toString());
            clean.remove("cipher");
            String temp = temporary.get(kind + ":" + p.getString("id"));
            // hasKey is true for a sealed key or a non-empty session key; rememberKey reflects
            // only the sealed case.
            clean.put("rememberKey", p.has("cipher")).put("hasKey", p.has("cipher") || temp != null && !temp.isEmpty());
            result.put(clean);
        }
        return NativeJson.obj("profiles", result, "activeId", state.opt("activeId"), "revision", state.getInt("revision"));
    }

    private JSONObject pricing(JSONObject source) throws Exception {
        // When all three rates are blank, the profile stores no pricing.
        if (source == null || source.optString("input").isEmpty() && source.optString("output").isEmpty() && source.optString("cacheHit").isEmpty()) {
            return null;
        }
        String currency = source.optString("currency");
        NativePolicy.need("CNY".equals(currency) || "USD".equals(currency), "模型费率币种无效");
        JSONObject rates = NativeJson.obj("currency", currency);
        for (String name : new String[]{"cacheHit", "input", "output"}) {
            double rate = source.optDouble(name, Double.NaN);
            // optDouble gives NaN for a missing or non-numeric rate, and NaN fails both
            // comparisons, so every rate must be a number from 0 to 1,000,000.
            NativePolicy.need(rate >= 0 && rate <= 1000000, "请填写三项有效的非负费率");
            rates.put(name, rate);
        }
        return rates;
    }

    /**
     * "list" is read-only. Every other operation rebuilds the profile array in order, sets
     * activeId, increments revision, rewrites the whole file and only then updates session keys.
     */
    synchronized JSONObject change(String kind, String op, JSONObject value, String id) throws Exception {
        JSONObject state = load(kind);
        if ("list".equals(op)) return describe(kind, state);
        JSONArray profiles = state.getJSONArray("profiles");
        String active = state.isNull("activeId") ? "" : state.getString("activeId");
        JSONArray next = new JSONArray();
        JSONObject saved = null;
        String session = null;
        switch (op) {
            case "save" -> {
                Config c = draft(kind, state, value);
                // The 20-profile cap applies only to new profiles; editing an existing one is
                // allowed even at 20.
                NativePolicy.need(!c.id.isEmpty() || profiles.length() < 20, "最多保存 20 个模型配置");
                String saveId = c.id.isEmpty() ? UUID.randomUUID().toString() : c.id;
                String name = value.optString("name", "").trim();
                if (name.length() > 80) name = name.substring(0, 80);
                saved = NativeJson.obj("id", saveId, "name", name.isEmpty() ? c.model : name, "model", c.model, "endpoint", c.endpoint,
                    "completeUrl", value.optBoolean("completeUrl"), "pricing", pricing(value.optJSONObject("pricing")));
                if (!c.mode.isEmpty()) saved.put("mode", c.mode);
                NativeJson.checkSecrets(saved, c.key);
                // Remembered keys are sealed into the file, others are kept only for this session
                if (value.optBoolean("rememberKey") && !c.key.isEmpty()) {
                    saved.put("cipher", vault.seal(kind + ":" + saveId + ":" + c.endpoint + ":" + c.mode, c.key));
                } else session = c.key;
                active = saveId;
                // id is reassigned so the loop below replaces or appends the profile under its
                // saved id.
                id = saveId;
            }
            case "select" -> {
                NativePolicy.need(find(state, id) != null, "模型配置已不存在");
                active = id;
            }
            // Nothing is checked here: an unknown id leaves the list unchanged but still rewrites
            // the file with revision + 1.
            case "remove" -> {
            }
            default -> throw new NativePolicy.Failure("未知的配置操作");
        }
        boolean replaced = false;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.getJSONObject(i);
            if (id.equals(p.optString("id"))) {
                if ("remove".equals(op)) continue;
                if (saved != null) { p = saved; replaced = true; }
            }
            next.put(p);
        }
        if (saved != null && !replaced) next.put(saved);
        // Removing the active profile makes the first remaining one active, or none when the list
        // is empty.
        if ("remove".equals(op) && active.equals(id)) active = next.length() == 0 ? "" : next.getJSONObject(0).optString("id");
        JSONObject result = NativeJson.obj("profiles", next, "activeId", active.isEmpty() ? JSONObject.NULL : active,
            "revision", state.optInt("revision") + 1);
        // Writing before touching the session map means a failed write leaves the session keys as
        // they were.
        vault.write(kind + "-profiles", result.toString());
        if (!"select".equals(op)) {
            // select keeps the session key. remove drops it. save replaces it, or clears it when
            // the key was sealed or is empty.
            temporary.remove(kind + ":" + id);
            if (session != null && !session.isEmpty()) temporary.put(kind + ":" + id, session);
        }
        return describe(kind, result);
    }
}
