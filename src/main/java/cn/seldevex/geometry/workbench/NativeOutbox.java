/*
 * Keeps a per-account queue of pending conversation records in one sealed vault file and supports
 * list, put and remove on it. Each call reads and unseals the whole file, revalidates every row,
 * applies the change and writes the sealed result back. The method is synchronized so these
 * read-modify-write cycles do not interleave on one instance.
 */
package cn.seldevex.geometry.workbench;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOutbox {
private final NativeVault vault;

NativeOutbox(NativeVault vault) { this.vault = vault; }

synchronized Object apply(String op, long owner, String id, JSONObject record) throws Exception {
NativePolicy.need(owner > 0, "需要有效的平台账号");
String file = "outbox-" + owner, tag = NativePolicy.API + ":" + file;
String raw = vault.read(file, 16 * NativePolicy.MIB);
JSONArray rows = new JSONArray();
if (raw != null) {
// An unreadable file fails without any write, so its content is kept; when no file exists, the
// vault is checked before one is created.
try { rows = new JSONArray(vault.unseal(tag, raw)); } catch (Exception e) { throw new NativePolicy.Failure("无法读取本机待同步对话，已保留原文件"); }
} else vault.assertAvailable();
NativePolicy.need(rows.length() <= 64, "待同步对话数量超过限制");
// A single invalid stored row makes every operation fail, list included.
for (int i = 0; i < rows.length(); i++) validate(rows.getJSONObject(i), owner);
if ("list".equals(op)) return rows;
NativePolicy.need("remove".equals(op) || "put".equals(op), "未知的待同步对话操作");
NativePolicy.need(NativePolicy.UUID.matcher(id).matches(), "无效的待同步请求编号");
if ("put".equals(op)) {
validate(record, owner);
NativePolicy.need(id.equals(record.optString("requestId")), "待同步请求编号不匹配");
NativePolicy.need(record.toString().getBytes(StandardCharsets.UTF_8).length <= 2 * NativePolicy.MIB, "待同步对话超过大小限制");
}
JSONArray next = new JSONArray();
// Put first drops any row with the same request id, then appends the record, so it replaces rather
// than duplicates; removing an absent id just rewrites the file.
for (int i = 0; i < rows.length(); i++) if (!id.equals(rows.getJSONObject(i).getString("requestId"))) next.put(rows.getJSONObject(i));
if ("put".equals(op)) next.put(record);
NativePolicy.need(next.length() <= 64, "待同步对话队列已满，请先同步");
String text = next.toString();
// The limits are 64 rows, 2 MiB per record and 8 MiB for the whole queue text.
NativePolicy.need(text.getBytes(StandardCharsets.UTF_8).length <= 8 * NativePolicy.MIB, "待同步对话队列已满，请先同步");
vault.write(file, vault.seal(tag, text));
return true;
}

private static void validate(JSONObject row, long owner) {
NativePolicy.need(row != null && row.optInt("version") == 1
&& NativeJson.count(row, "ownerUserId") == owner
&& NativePolicy.UUID.matcher(row.optString("requestId")).matches()
&& (!row.has("endpoint") || NativePolicy.API.equals(row.optString("endpoint"))), "待同步账号或请求编号无效");
JSONObject scope = row.optJSONObject("scope");
NativePolicy.need(scope != null && NativePolicy.UUID.matcher(scope.optString("documentId")).matches()
&& NativePolicy.UUID.matcher(scope.optString("conversationId")).matches()
&& scope.optString("pageId").matches("[A-Za-z0-9-]{1,64}")
&& row.optJSONObject("response") != null, "待同步对话范围无效");
NativeJson.checkSecrets(row);
}
}
