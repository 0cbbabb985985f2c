/*
 * Rebuilds server replies into new objects that hold only checked fields, so unknown or malformed
 * data never passes through. Numbers go through NativeJson.count and text through a length and
 * credential check. The user, account and ledger shapes must meet exact expected values, or the
 * whole reply is refused. actionAllowed is a fixed list of permitted action paths, and objectBody
 * parses a raw response and scans it for credentials.
 */
package cn.seldevex.geometry.workbench;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePlatformProtocol {
static JSONObject user(JSONObject raw, String credential) {
NativePolicy.need(raw != null && NativeJson.count(raw, "id") > 0, "服务返回的数据无效");
return NativeJson.obj("id", NativeJson.count(raw, "id"), "name", text(raw, "name", 256, credential));
}

private static String text(JSONObject object, String name, int maxCharacters, String credential) {
// A UTF-16 bound of twice the limit is a cheap first cut, since a code point takes at most two
// units: 256 emoji use 512 units and pass, while 257 use 514 and fail.
String value = NativeJson.string(object, name, maxCharacters * 2);
NativePolicy.need(value.codePointCount(0, value.length()) <= maxCharacters, "服务返回的数据无效");
NativeJson.checkString(value, credential);
return value;
}

static JSONObject account(JSONObject value, String credential, long expectedId) throws Exception {
JSONObject user = user(value.optJSONObject("user"), credential);
JSONObject ai = value.optJSONObject("service");
long balance = NativeJson.count(value, "balanceMicros");
long reserved = NativeJson.count(value, "reservedMicros");
// The reply must belong to the expected user, reserve no more than the balance, use CNY and report
// exactly 4096 max output tokens.
NativePolicy.need(user.getLong("id") == expectedId && reserved <= balance
&& "CNY".equals(value.optString("currency")) && ai != null && ai.opt("enabled") instanceof Boolean
&& NativeJson.count(ai, "maxOutputTokens") == 4096, "服务返回的数据无效");
JSONObject result = NativeJson.obj("user", user, "balanceMicros", balance,
"reservedMicros", reserved, "debtMicros", value.has("debtMicros") ? NativeJson.count(value, "debtMicros") : 0L,
"service", NativeJson.obj("enabled", ai.getBoolean("enabled"),
"model", text(ai, "model", 256, credential), "inputPrice", NativeJson.count(ai, "inputPrice"),
"cacheHitPrice", NativeJson.count(ai, "cacheHitPrice"),
"outputPrice", NativeJson.count(ai, "outputPrice"), "maxOutputTokens", 4096));
for (String protocol : new String[] { "chatHistoryVersion", "planStatusVersion", "asyncPlanVersion" }) {
// Version flags are copied only when equal to 1; any other value is dropped.
if (value.optInt(protocol) == 1) result.put(protocol, 1);
}
JSONObject image = value.optJSONObject("imageGgb");
// The image block is kept only with version 1, a Boolean enabled and a price of exactly 1,000,000
// micros; otherwise it is omitted without error.
if (image != null && image.optInt("version") == 1 && image.opt("enabled") instanceof Boolean
&& image.optLong("priceMicros") == 1_000_000L) {
result.put("imageGgb", NativeJson.obj("version", 1,
"enabled", image.getBoolean("enabled"), "priceMicros", 1_000_000));
}
return result;
}

static JSONObject ledger(JSONObject raw, String credential) throws Exception {
JSONArray source = raw.optJSONArray("entries"), clean = new JSONArray();
NativePolicy.need("CNY".equals(raw.optString("currency")) && source != null && source.length() <= 50, "服务返回的数据无效");
for (int i = 0; i < source.length(); i++) {
JSONObject row = source.getJSONObject(i);
String type = row.optString("type"), id = NativeJson.string(row, "requestId", 36),
created = NativeJson.string(row, "createdAt", 64);
Object amount = row.opt("amountMicros");
// Unlike count, this check allows negative amounts: -1500 passes, but 12.5 fails because it is not
// whole.
NativePolicy.need(type.matches("grant|charge|topup|refund") && NativePolicy.UUID.matcher(id).matches()
&& amount instanceof Number
&& Math.abs(((Number) amount).doubleValue()) <= 9007199254740991D
&& ((Number) amount).doubleValue() == ((Number) amount).longValue(), "服务返回的数据无效");
NativePolicy.expiry(created);
JSONObject usage = NativeJson.obj(), sourceUsage = row.optJSONObject("usage");
// Only these five token counts are copied, each as a non-negative integer.
if (sourceUsage != null) for (String f : new String[] { "prompt_tokens", "completion_tokens",
"total_tokens", "prompt_cache_hit_tokens", "prompt_cache_miss_tokens" }) {
if (sourceUsage.has(f)) usage.put(f, NativeJson.count(sourceUsage, f));
}
clean.put(NativeJson.obj("id", NativeJson.count(row, "id"), "type", type, "amountMicros", amount,
"balanceMicros", NativeJson.count(row, "balanceMicros"), "createdAt", created, "requestId", id,
"model", text(row, "model", 256, credential), "description", text(row, "description", 2000, credential), "usage", usage));
}
return NativeJson.obj("entries", clean, "currency", "CNY");
}

static boolean actionAllowed(String action) {
return switch (action) {
case "plan", "plan/submit", "plan/status", "image-ggb/submit",
"image-ggb/status", "image-ggb/artifact", "chat", "recharge/status" -> true;
default -> false;
};
}

static JSONObject objectBody(NativeHttp.Response response, String credential) {
JSONObject object;
try {
object = NativeJson.parse(response.body);
} catch (NativePolicy.Failure e) {
// An unparseable body on an error status becomes a standard invalid_response error, so callers
// handle it like other failures; on a success status the failure is rethrown.
if (response.status >= 400) return NativeJson.obj("error", NativeJson.obj("code", "invalid_response"));
throw e;
}
// Every parsed body, error replies included, is scanned before it is returned.
NativeJson.checkSecrets(object, credential);
return object;
}
}
