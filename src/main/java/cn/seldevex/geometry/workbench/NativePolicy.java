/*
 * Checks and normalizes values that arrive from outside: service endpoint URLs, navigation
 * targets, uploaded WAV recordings and ISO-8601 expiry stamps. Each check either returns a
 * normalized value or throws Failure with a user-facing message. It also builds JavaScript
 * snippets that test whether a point, or the focused element, is the enabled microphone button.
 * UserGesture pairs such a check with a short-lived, single-use token, so a gesture is only
 * honoured right after it has been confirmed.
 */
package cn.seldevex.geometry.workbench;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NativePolicy {
    static final String ACCOUNT = "https://www.workbench.example/desktop-ai/account.php";
    static final String API = "https://www.workbench.example/desktop-ai/api.php";
    static final String AUTHORIZE = "https://www.workbench.example/desktop-ai/authorize.php";
    static final String INVALID = "服务返回的数据无效";
    static final int MIB = 1048576;

    static final Pattern UUID = Pattern.compile("(?i)[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    static final Pattern SECRET = Pattern.compile("[0-9a-f]{64}");
    /**
     * Group 1 is the stamp to whole seconds, group 2 an optional fraction of 1 to 9 digits, and
     * group 3 either Z or a ±hh:mm offset; expiry relies on this numbering.
     */
    static final Pattern ISO = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}:\\d{2})");

    /**
     * Unchecked, so a validation helper can throw from any depth; the message is its only payload.
     */
    static class Failure extends RuntimeException {
        Failure(String message) {
            super(message);
        }
    }

    static void need(boolean ok, String message) {
        if (!ok) {
            throw new Failure(message);
        }
    }

    /**
     * Any exception, including URISyntaxException, collapses into the same Failure. The result is
     * rebuilt from the raw authority, path and query with a lower-cased scheme, and a non-empty
     * suffix is appended at most once.
     */
    static String endpoint(String input, String suffix, boolean debug) {
        String bad = "接口地址无效，远程服务必须使用 HTTPS";
        try {
            need(input != null && input.length() <= 2048, bad);
            URI uri = new URI(input.trim());
            String host = uri.getHost();
            // getPort is -1 when no port is given, so only the upper bound needs checking.
            need(host != null && uri.getRawUserInfo() == null && uri.getRawFragment() == null && uri.getPort() <= 65535, bad);
            // For IPv6 literals getHost keeps the brackets, hence the "[::1]" comparison.
            boolean local = "127.0.0.1".equals(host) || "[::1]".equals(host) || "localhost".equalsIgnoreCase(host);
            // Plain HTTP is only accepted for loopback hosts in debug builds
            need("https".equalsIgnoreCase(uri.getScheme()) || (debug && local && "http".equalsIgnoreCase(uri.getScheme())), bad);
            String path = uri.getRawPath();
            if (!suffix.isEmpty()) {
                path = path.replaceAll("/+$", "");
                if (!path.endsWith(suffix)) path += suffix;
            }
            return uri.getScheme().toLowerCase(Locale.ROOT) + "://" + uri.getRawAuthority()
                + (path.isEmpty() ? "/" : path) + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (Exception ignored) {
            throw new Failure(bad);
        }
    }

    /**
     * Allowlist for navigation targets: the scheme must be exactly lowercase "https", there must
     * be no user info, and the port must be absent or 443. Some hosts pass only when sub is true.
     * A URI without a host throws inside the switch, and the catch turns that into false.
     */
    static boolean navigation(String value, boolean sub) {
        try {
            URI u = new URI(value);
            if (!"https".equals(u.getScheme()) || u.getRawUserInfo() != null) return false;
            int port = u.getPort();
            if (port != -1 && port != 443) return false;
            String path = u.getRawPath();
            switch (u.getHost().toLowerCase(Locale.ROOT)) {
                case "www.workbench.example", "workbench.example":
                    return true;
                case "open.weixin.qq.com":
                    return sub && path.equals("/connect/qrconnect");
                case "graph.qq.com":
                    return path.equals("/oauth2.0/authorize") || path.equals("/oauth2.0/show") || path.equals("/oauth2.0/login_jump");
                case "xui.ptlogin2.qq.com", "ssl.ptlogin2.qq.com":
                    return sub;
                case "id.seewo.com":
                    // Rejects any path that normalize would change and any percent-encoding, so
                    // dot segments or encoded characters cannot satisfy the "/oauth2/" prefix
                    // test.
                    return path.startsWith("/oauth2/") && u.normalize().getRawPath().equals(path) && !path.contains("%");
                default: return false;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    static void audio(byte[] raw) {
        String bad = "录音格式无效，需使用单声道 16 kHz PCM WAV，时长 0.25 至 60 秒";
        // Only a bare 44-byte header is allowed: 8044 bytes is 44 + 0.25 s × 32000 bytes/s, and
        // the maximum is 60 s, or 1,920,044 bytes. The length must be even for 16-bit samples.
        need(raw.length >= 8044 && raw.length <= 16000 * 2 * 60 + 44 && raw.length % 2 == 0, bad);
        ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        // In order: the RIFF size equals total − 8, the fmt chunk is 16 bytes, the format is 1
        // (PCM), there is one channel at 16000 Hz, the byte rate is 32000 (16000 × 2), the block
        // align is 2 and samples are 16 bits. The data size must equal total − 44, so any extra
        // chunk fails.
        need(tag(raw, 0, 4).equals("RIFF") && b.getInt(4) == raw.length - 8
            && tag(raw, 8, 8).equals("WAVEfmt ") && b.getInt(16) == 16
            && b.getShort(20) == 1 && b.getShort(22) == 1 && b.getInt(24) == 16000
            && b.getInt(28) == 32000 && b.getShort(32) == 2 && b.getShort(34) == 16
            && tag(raw, 36, 4).equals("data") && b.getInt(40) == raw.length - 44, bad);
    }

    private static String tag(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.US_ASCII);
    }

    /**
     * Returns epoch milliseconds. The fraction is padded and then cut to 3 digits: ".5" gives 500
     * ms, and ".123456789" gives 123, truncated rather than rounded. "Z" becomes "+0000" and
     * "+08:00" becomes "+0800". Strict parsing rejects impossible fields such as month 13.
     */
    static long expiry(String value) {
        try {
            Matcher m = ISO.matcher(value);
            need(m.matches(), INVALID);
            String fraction = (m.group(2) == null ? "" : m.group(2)) + "000";
            String zone = m.group(3).equals("Z") ? "+0000" : m.group(3).replace(":", "");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            format.setLenient(false);
            return format.parse(m.group(1) + "." + fraction.substring(0, 3) + zone).getTime();
        } catch (Exception ignored) {
            throw new Failure(INVALID);
        }
    }

    static String microphoneHitScript(double x, double y) {
        // Coordinates are fractions of the viewport. Anything outside [0,1), including NaN, yields
        // a script that is just false. Only Double.toString output is spliced into the script.
        if (!(x >= 0 && x < 1 && y >= 0 && y < 1)) return "false";
        return microphoneScript("document.elementFromPoint(" + x + "*(window.visualViewport?.width||innerWidth)"
            + "," + y + "*(window.visualViewport?.height||innerHeight))"
            + "?.closest('button#ai-mic')");
    }

    static String microphoneFocusScript() {
        return microphoneScript("document.activeElement");
    }

    // Script that is true only when the given element is the enabled microphone button of the top-level local page
    private static String microphoneScript(String target) {
        return "(()=>{if(window.top!==window||location.origin!=='https://localhost')return false;"
            + "const b=" + target + ";return !!b&&b.tagName==='BUTTON'&&b.id==='ai-mic'"
            + "&&b===document.getElementById('ai-mic')"
            + "&&!b.matches(':disabled')&&b.getAttribute('aria-disabled')!=='true';})()";
    }

    /**
     * Tracks one gesture at a time. note issues the current serial as a token, verify confirms it
     * once, and consume accepts it within 2000 time units of note. clear bumps the serial, which
     * voids every token handed out earlier.
     */
    static final class UserGesture {
        private long serial;
        private long at = -1;
        private boolean pending;
        private boolean confirmed;

        long note(long time) {
            clear();
            at = time;
            pending = true;
            return serial;
        }

        /**
         * Succeeds only once per note and only for the latest token. The recording flag decides
         * whether a later consume can succeed.
         */
        boolean verify(long candidate, boolean recording) {
            if (serial != candidate || !pending) return false;
            pending = false;
            confirmed = recording;
            return true;
        }

        private boolean fresh(long time) {
            // A time earlier than the noted one fails, as does any time when nothing has been
            // noted (at is -1).
            return at >= 0 && time >= at && time - at <= 2000;
        }

        boolean pending(long time) {
            return pending && fresh(time);
        }

        /**
         * Single use: the state is cleared whatever the outcome, so a second call returns false.
         */
        boolean consume(long time) {
            boolean ok = confirmed && fresh(time);
            clear();
            return ok;
        }

        void clear() {
            ++serial;
            at = -1;
            pending = false;
            confirmed = false;
        }
    }
}
