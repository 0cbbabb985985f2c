/*
 * Decides which web addresses the app may open or fetch, and checks downloaded GeoGebra archives
 * before they are used. Every URL first passes secure, which admits only HTTPS on the default port
 * with no user info. mirrorURL then moves GeoGebra hosts onto the mirror host, and navigation,
 * resourceURL and materialDownload build on its result. validateArchive reads the ZIP central
 * directory by hand and cross-checks it against the local headers. It then inflates every entry
 * with ZipInputStream to confirm the names, the real sizes and a single geogebra.xml. Every
 * rejection raises Failure with a user-facing message.
 */
package cn.seldevex.geometry.workbench;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class GeoGebraPolicy {
    static final String HOME = "https://ggb123.cn/u";
    static final String LOGIN = "https://ggb123.cn/user/signin";
    /**
     * 20 MiB cap that applies to each download the dialog reads, to the whole archive and to
     * each entry's compressed size.
     */
    static final int MAX_BYTES = 20 * 1024 * 1024;
    /**
     * Sign-in hosts that navigation returns unchanged even though they are not mirrored; they are
     * matched against the lower-cased host only.
     */
    private static final Set<String> OAUTH = new HashSet<>(Arrays.asList(
        "accounts.google.com", "login.microsoftonline.com", "login.live.com",
        "www.facebook.com", "appleid.apple.com"
    ));
    /**
     * Captures the material id from a path such as /m/abcd or /m/abcd/...; the id is 4 to 64
     * letters, digits, underscores or hyphens, in any case.
     */
    private static final Pattern MATERIAL = Pattern.compile("(?i)^/m/([a-z0-9_-]{4,64})(?:/|$)");

    /**
     * Every rule in validateArchive reports through this guard, so a false condition aborts at
     * once with the given message as a Failure.
     */
    static void need(boolean condition, String message) {
        if (!condition) throw new Failure(message);
    }

    private static URI secure(String value) {
        try {
            // Rejects null, strings over 8192 chars, any backslash and any control character
            // before parsing; (?s) lets the dot span line breaks, so an embedded newline is caught
            // too.
            if (value == null || value.length() > 8192 || value.indexOf('\\') >= 0 || value.matches("(?s).*\\p{Cc}.*")) return null;
            URI uri = new URI(value);
            String host = uri.getHost();
            // A port of -1 means none was given, and an explicit 443 is also allowed; a host
            // ending in a dot is refused outright rather than compared against the allowed names,
            // and any parse exception below also yields null.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443) || host == null || host.endsWith(".")) return null;
            return uri;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * The suffix check requires the leading dot, so a host such as xgeogebra.org does not match.
     */
    private static boolean official(String host) { return host.equals("geogebra.org") || host.endsWith(".geogebra.org"); }

    static String mirrorURL(String value) {
        URI u = secure(value);
        if (u == null) return null;
        String host = u.getHost().toLowerCase(Locale.ROOT), path = u.getRawPath();
        if (path == null || path.isEmpty()) path = "/";
        // Mirror hosts keep their path unchanged; the empty branch simply accepts them.
        if (host.equals("ggb123.cn") || host.equals("www.ggb123.cn")) {
        } else if (official(host)) {
            // Subdomains other than www are moved into the path, e.g. apps.geogebra.org with path
            // /x becomes /extdomains/apps.geogebra.org/x on the mirror; the bare and www hosts map
            // straight across.
            if (!host.equals("geogebra.org") && !host.equals("www.geogebra.org")) path = "/extdomains/" + host + path;
        } else return null;
        // Raw path, query and fragment are reused, so percent-encoding passes through unchanged.
        return "https://ggb123.cn" + path + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery()) + (u.getRawFragment() == null ? "" : "#" + u.getRawFragment());
    }

    /**
     * Mirrorable addresses are rewritten; otherwise only a secure URL on an OAUTH host is returned
     * as given, and everything else gives null.
     */
    static String navigation(String value) {
        String mirror = mirrorURL(value);
        if (mirror != null) return mirror;
        URI u = secure(value);
        return u != null && OAUTH.contains(u.getHost().toLowerCase(Locale.ROOT)) ? u.toString() : null;
    }

    static boolean secureRequest(String value) { return secure(value) != null; }

    static String resourceURL(String value) {
        String target = mirrorURL(value);
        if (target == null) return null;
        try {
            URI u = new URI(target);
            String path = u.getPath();
            // The mirror URL is re-parsed and its decoded path checked; an /extdomains/ prefix is
            // removed only after the embedded host is confirmed as a GeoGebra host, so the
            // patterns below test the real path.
            if (path.startsWith("/extdomains/")) {
                Matcher match = Pattern.compile("^/extdomains/([^/]+)(/.*)$").matcher(path);
                if (!match.matches() || !official(match.group(1)) || match.group(1).endsWith(".")) return null;
                path = match.group(2);
            }
            // A limit of -1 keeps empty trailing segments; any ".." segment rejects the URL.
            for (String segment : path.split("/", -1)) if (segment.equals("..")) return null;
            // Three shapes are allowed: a .ggb file under two id segments, a material download by
            // id with an optional trailing slash, or a material-*.ggb file.
            boolean allowed = path.matches("(?i)^/resource/[a-z0-9_-]{4,64}/[a-z0-9_-]{1,128}/[^/]+\\.ggb$")
                || path.matches("(?i)^/material/download/format/file/id/[a-z0-9_-]{4,64}/?$")
                || path.matches("(?i)^/files/material-[a-z0-9_-]+\\.ggb$");
            // The fragment is dropped from the returned address, but the query is kept.
            return allowed ? target.split("#", 2)[0] : null;
        } catch (Exception error) { return null; }
    }

    /**
     * For example, a GeoGebra page /m/abcd gives the mirror download address ending in /id/abcd; a
     * path not starting with /m/ gives null.
     */
    static String materialDownload(String value) {
        String mirror = mirrorURL(value);
        if (mirror == null) return null;
        try {
            Matcher matcher = MATERIAL.matcher(new URI(mirror).getPath());
            return matcher.find() ? "https://ggb123.cn/material/download/format/file/id/" + matcher.group(1) : null;
        } catch (Exception error) { return null; }
    }

    /**
     * A null value falls back to the default name; when the last dot is past position 0, that
     * extension is replaced with .ggb, and a name starting with its only dot keeps it and gains
     * .ggb. The name is passed through safeName again after the change.
     */
    static String safeFilename(String value) {
        String name = DocumentContent.safeName(value == null ? "GeoGebra资源.ggb" : value);
        if (!name.toLowerCase(Locale.ROOT).endsWith(".ggb")) {
            int dot = name.lastIndexOf('.');
            if (dot > 0) name = name.substring(0, dot);
            name = name + ".ggb";
        }
        return DocumentContent.safeName(name);
    }

    /**
     * Reads a little-endian 32-bit value as a long, so values above 2^31 stay positive; the caller
     * must keep pos+3 inside the array.
     */
    private static long u32(byte[] data, int pos) {
        return (data[pos] & 0xffL) | ((data[pos + 1] & 0xffL) << 8) | ((data[pos + 2] & 0xffL) << 16) | ((data[pos + 3] & 0xffL) << 24);
    }

    /**
     * Reads a little-endian 16-bit value in the range 0 to 65535.
     */
    private static int u16(byte[] data, int pos) { return (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8); }

    static void validateArchive(byte[] archive) {
        // 22 bytes is the smallest possible end-of-central-directory record.
        need(archive != null && archive.length >= 22 && archive.length <= MAX_BYTES, "仅支持20MiB以内的完整 GGB 文件");
        // The archive must open with a local file header signature.
        need(u32(archive, 0) == 0x04034b50L, BAD_ARCHIVE);
        int end = -1;
        // Scans backward from the last possible record position; 65557 is 22 plus 65535, the
        // record plus the longest comment. A candidate counts only if its comment length ends
        // exactly at the end of the file.
        for (int p = archive.length - 22; p >= Math.max(0, archive.length - 65557); p--) {
            if (u32(archive, p) == 0x06054b50L && p + 22 + u16(archive, p + 20) == archive.length) { end = p; break; }
        }
        need(end >= 0, BAD_ARCHIVE);
        int count = u16(archive, end + 10);
        long size = u32(archive, end + 12), offset = u32(archive, end + 16);
        // Requires 1 to 2048 entries, the same count on this disk and in total, both disk numbers
        // 0, and a central directory that ends exactly where the end record begins.
        need(count > 0 && count <= 2048 && u16(archive, end + 8) == count && u16(archive, end + 4) == 0 && u16(archive, end + 6) == 0 && offset + size == end, BAD_ARCHIVE);
        int cursor = (int) offset, xmlCount = 0;
        long total = 0;
        Set<String> names = new HashSet<>();
        ArrayList<long[]> spans = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            // Each central record has 46 fixed bytes and must lie wholly before the end record.
            need(cursor >= 0 && cursor + 46 <= end && u32(archive, cursor) == 0x02014b50L, BAD_ARCHIVE);
            int flags = u16(archive, cursor + 8), method = u16(archive, cursor + 10), length = u16(archive, cursor + 28), extra = u16(archive, cursor + 30), comment = u16(archive, cursor + 32);
            long compressed = u32(archive, cursor + 20), plain = u32(archive, cursor + 24), local = u32(archive, cursor + 42);
            // Rejects encrypted entries (flag bit 0), methods other than stored or deflate, empty
            // names and entries that claim another disk.
            need(cursor + 46 + length + extra + comment <= end && length > 0 && (flags & 1) == 0 && (method == 0 || method == 8) && u16(archive, cursor + 34) == 0, BAD_ARCHIVE);
            total += plain;
            // Declared sizes are summed against 64 MiB before any inflation; stored entries must
            // declare equal compressed and plain sizes.
            need(total <= DocumentContent.MAX_DOCUMENT_BYTES && compressed <= MAX_BYTES && (method != 0 || compressed == plain), "GGB 解压后资源过大或归档格式不受支持");
            String name;
            try {
                // 目录名按严格 UTF-8 解码，非法字节直接拒绝，避免不同的原始名称被替换成同一个名称而绕过唯一性校验。
                name = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(archive, cursor + 46, length)).toString();
            } catch (CharacterCodingException error) {
                throw new Failure("GGB 文件目录编码无效");
            }
            // Names must be relative and free of backslash and NUL; names.add returns false on a
            // duplicate, which rejects the archive.
            need(!name.startsWith("/") && !name.contains("\\") && !name.contains("\0") && names.add(name), BAD_ARCHIVE);
            for (String segment : name.split("/", -1)) need(!segment.equals(".."), BAD_ARCHIVE);
            // The local header must sit before the central directory and repeat the central
            // record's flags and method.
            need(local + 30 <= offset && u32(archive, (int) local) == 0x04034b50L && u16(archive, (int) local + 6) == flags && u16(archive, (int) local + 8) == method, BAD_ARCHIVE);
            int localLength = u16(archive, (int) local + 26), localExtra = u16(archive, (int) local + 28);
            long start = local + 30L + localLength + localExtra;
            // The entry's data must end before the central directory; the loop below then compares
            // the name bytes one by one.
            need(localLength == length && start <= offset && start + compressed <= offset, BAD_ARCHIVE);
            for (int k = 0; k < length; k++) need(archive[(int) local + 30 + k] == archive[cursor + 46 + k], BAD_ARCHIVE);
            // When flag bit 3 is set, CRC and sizes live in a trailing descriptor, so the local
            // fields are not compared.
            if ((flags & 8) == 0) need(u32(archive, (int) local + 14) == u32(archive, cursor + 16) && u32(archive, (int) local + 18) == compressed && u32(archive, (int) local + 22) == plain, BAD_ARCHIVE);
            // Each span runs from the header start to the data end and feeds the overlap check.
            spans.add(new long[]{local, start + compressed});
            // The declared size of geogebra.xml must be between 1 byte and 8 MiB.
            if (name.equals("geogebra.xml")) { xmlCount++; need(plain > 0 && plain <= 8 * 1024 * 1024, "GGB 的 XML 内容为空或超过8MiB"); }
            cursor += 46 + length + extra + comment;
        }
        // The central directory must be consumed exactly and name geogebra.xml once.
        need(cursor == end && xmlCount == 1, BAD_ARCHIVE);
        spans.sort(Comparator.comparingLong(span -> span[0]));
        // After sorting by start, each span must end at or before the next one begins, so no two
        // entries share bytes.
        for (int index = 1; index < spans.size(); index++) need(spans.get(index - 1)[1] <= spans.get(index)[0], BAD_ARCHIVE);
        long inflated = 0;
        Set<String> decoded = new HashSet<>();
        int actualXML = 0;
        // This second pass inflates the real data, because declared sizes need not match what the
        // stream produces.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            byte[] block = new byte[16 * 1024];
            while ((entry = zip.getNextEntry()) != null) {
                // Each streamed entry must carry a central-directory name and appear only once.
                need(names.contains(entry.getName()) && decoded.add(entry.getName()), BAD_ARCHIVE);
                ByteArrayOutputStream content = entry.getName().equals("geogebra.xml") ? new ByteArrayOutputStream() : null;
                long entryBytes = 0;
                for (int read; (read = zip.read(block)) != -1; ) {
                    entryBytes += read;
                    inflated += read;
                    // Limits are checked per block on the bytes actually read, so inflation stops
                    // soon after 64 MiB is passed.
                    need(inflated <= DocumentContent.MAX_DOCUMENT_BYTES && entryBytes <= DocumentContent.MAX_DOCUMENT_BYTES, "GGB 解压后资源超过64MiB限制");
                    if (content != null) {
                        need(entryBytes <= 8 * 1024 * 1024, "GGB 的 XML 内容超过8MiB");
                        content.write(block, 0, read);
                    }
                }
                if (content != null) {
                    actualXML++;
                    // XML 同样按严格 UTF-8 解码，非法字节直接拒绝。
                    String xmlText = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(content.toByteArray())).toString().replaceFirst("^\\uFEFF", "");
                    // DOCTYPE or ENTITY anywhere in the text rejects the file.
                    need(!Pattern.compile("(?i)<!DOCTYPE|<!ENTITY").matcher(xmlText).find(), BAD_ARCHIVE);
                    // After the BOM is stripped, the text may hold only an XML declaration and
                    // comments before a geogebra root element.
                    need(Pattern.compile("(?s)^\\s*(?:<\\?xml[^?]*\\?>\\s*)?(?:<!--.*?-->\\s*)*<geogebra(?:\\s|>)").matcher(xmlText).find(), "文件缺少 GeoGebra XML 内容");
                }
                zip.closeEntry();
            }
        } catch (Failure failure) {
            // Rethrown so its specific message survives; any other exception becomes BAD_ARCHIVE.
            throw failure;
        } catch (Exception error) {
            throw new Failure(BAD_ARCHIVE);
        }
        // Both passes must agree: exactly one XML entry streamed, and the same set of names.
        need(actualXML == 1 && decoded.equals(names), BAD_ARCHIVE);
    }

    /**
     * Unchecked exception whose message is the text shown to the user.
     */
    static final class Failure extends RuntimeException {
        Failure(String message) { super(message); }
    }

    private static final String BAD_ARCHIVE = "下载内容不是完整有效的 GGB 文件，请确认已登录并打开具体活动";
}
