/*
 * Reads and builds org.json values, turning parse or type mismatches into NativePolicy.Failure
 * with a user message. checkSecrets walks a whole JSON tree and rejects credential-like key names,
 * plus any key or string that contains a given credential.
 */
package cn.seldevex.geometry.workbench;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeJson {
static JSONObject obj(Object... pairs) {
JSONObject result = new JSONObject();
try {
// Pairs alternate name and value; a non-String name or an odd count throws a plain Java exception
// rather than Failure.
for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
} catch (JSONException e) {
throw new NativePolicy.Failure("服务返回的数据无效");
}
return result;
}

static JSONObject parse(String text) {
try {
return new JSONObject(text);
} catch (JSONException e) {
throw new NativePolicy.Failure("服务返回的数据无效");
}
}

static String string(JSONObject object, String name, int maxLength) {
Object value = object.opt(name);
NativePolicy.need(value instanceof String && ((String) value).length() <= maxLength, "服务返回的数据无效");
return (String) value;
}

static long count(JSONObject object, String name) {
Object value = object.opt(name);
NativePolicy.need(value instanceof Number, "服务返回的数据无效");
double number = ((Number) value).doubleValue();
NativePolicy.need(number >= 0 && number <= 9007199254740991D && number == (long) number, "服务返回的数据无效");
return (long) number;
}

static void checkSecrets(Object value, String... credentials) {
if (value instanceof JSONObject) {
JSONObject object = (JSONObject) value;
Iterator<String> names = object.keys();
while (names.hasNext()) {
String name = names.next();
// Keys are compared lower-cased with underscores and hyphens removed, so Access_Token and
// refresh-token both match.
String key = name.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
if (switch (key) {
case "key", "apikey", "token", "accesstoken", "refreshtoken", "devicecode",
"browserbinding", "browserbindinghash", "authorization", "encryptedkey",
"encryptedsession", "password", "cookie", "setcookie" -> true;
default -> false;
}) throw new NativePolicy.Failure("服务响应包含凭据字段");
checkString(name, credentials);
checkSecrets(object.opt(name), credentials);
}
} else if (value instanceof JSONArray) {
JSONArray list = (JSONArray) value;
for (int i = 0; i < list.length(); i++) checkSecrets(list.opt(i), credentials);
} else if (value instanceof String) {
checkString((String) value, credentials);
}
}

static void checkString(String value, String... credentials) {
for (String credential : credentials) {
// Null or empty credentials are skipped, since every string contains the empty string.
if (credential != null && !credential.isEmpty() && value.contains(credential)) {
throw new NativePolicy.Failure("服务响应包含本机凭据");
}
}
}
}
