/*
 * Bounds and cleans document data before it is stored or copied. Names become file-name form
 * within a UTF-8 byte budget, and Base64 payloads are sized and checked before decoding. Streams
 * are copied under a hard byte cap that throws SizeExceeded. The write-recovery code shares these
 * limits through copyBounded, MAX_DOCUMENT_BYTES and safeName.
 */
package cn.seldevex.geometry.workbench;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Function;

final class DocumentContent {
    static final int MAX_DOCUMENT_BYTES = 64 * 1024 * 1024;
    static final int MAX_IMAGE_BYTES = 20 * 1024 * 1024;
    private static final int CHUNK = 32 * 1024;
    private static final int MAX_NAME_BYTES = 180;

    private DocumentContent() {}

    static String safeName(String input) {
        String name = input == null ? "" : input.trim();
        // Very long inputs keep their first 512 and last 32 chars, so a trailing extension
        // survives the cut.
        if (name.length() > 1024) name = name.substring(0, 512) + name.substring(name.length() - 32);
        // Replace path separators, reserved characters, control characters and bidi overrides
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cc}\\u202A-\\u202E\\u2066-\\u2069]", "_").replaceAll("[. ]+$", "");
        if (name.isEmpty()) return "课件";
        int dot = name.lastIndexOf('.');
        // An extension counts only when its dot isn't the first char and it spans at most 16
        // chars, so ".ggb" alone is kept whole as the stem.
        String extension = dot > 0 && name.length() - dot <= 16 ? name.substring(dot) : "";
        String stem = name.substring(0, name.length() - extension.length());
        int bytes = extension.getBytes(StandardCharsets.UTF_8).length;
        // The stem gets 180 bytes minus the extension's UTF-8 size; with ".ggb" (4 bytes) a stem
        // of CJK chars at 3 bytes each keeps 58 chars, 174 bytes.
        int budget = MAX_NAME_BYTES - bytes; int used = 0, offset = 0;
        while (offset < stem.length()) {
            // The size follows UTF-8 encoding, and offset advances by charCount, so a surrogate
            // pair is kept or dropped whole.
            int cp = stem.codePointAt(offset), size = cp <= 0x7F ? 1 : cp <= 0x7FF ? 2 : cp <= 0xFFFF ? 3 : 4;
            if (used + size > budget) break;
            used += size; offset += Character.charCount(cp);
        }
        return stem.substring(0, offset) + extension;
    }

    static boolean isLesson(String name) { return hasExtension(name, ".ggblesson"); }
    static boolean isGeoGebra(String name) { return hasExtension(name, ".ggb"); }
    private static boolean hasExtension(String name, String extension) {
        // Matching ignores case under Locale.ROOT, and the name must be longer than the extension
        // itself.
        return name != null && name.length() > extension.length() && name.toLowerCase(Locale.ROOT).endsWith(extension);
    }

    static int base64Size(String data, int maxBytes) {
        if (data == null) throw new IllegalArgumentException("无效的文件数据");
        if (data.isEmpty() || data.length() % 4 != 0) throw new IllegalArgumentException("无效的文件数据");
        int end = data.length();
        if (end > 0 && data.charAt(end - 1) == '=') end--;
        if (end > 0 && data.charAt(end - 1) == '=') end--;
        // Each 4 chars give 3 bytes, minus one per trailing '='; "QUI=" gives 3 - 1 = 2. The size
        // is checked before the character scan, so oversized input fails without scanning.
        int size = (data.length() / 4) * 3 - (data.length() - end);
        if (size > maxBytes) throw new IllegalArgumentException("文件超过 " + maxBytes / NativePolicy.MIB + " MiB");
        // Only chars before the padding are scanned, so an '=' anywhere else is rejected.
        for (int i = 0; i < end; ++i) {
            char c = data.charAt(i);
            boolean valid = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '+' || c == '/';
            if (!valid) throw new IllegalArgumentException("无效的文件数据");
        }
        return size;
    }

    static void copyBounded(InputStream input, OutputStream output, int maxBytes) throws IOException {
        byte[] buffer = new byte[CHUNK];
        int total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            // Exactly maxBytes passes; a chunk that would go past it throws before being written,
            // though earlier chunks are already in output.
            if (read > maxBytes - total) throw new SizeExceeded();
            output.write(buffer, 0, read);
            total += read;
        }
    }

    static int bridgeReadBudget(long maxHeap, int documentLimit) {
        // A 256 MiB heap leaves 236 MiB, and a sixth of that is about 39 MiB, below the 64 MiB
        // document limit. A heap of 20 MiB or less yields 0.
        long available = Math.max(0, maxHeap - 20L * 1024L * 1024L) / 6L;
        return (int) Math.min(documentLimit, available);
    }

    static void validatePrintDimensions(Integer width, Integer height) {
        if (width == null || height == null || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("打印尺寸无效");
        }
    }

    static void writeBase64(String data, OutputStream output, Function<String, byte[]> decode) throws IOException {
        // CHUNK is a multiple of 4, so each slice of valid Base64 covers whole 4-char groups and
        // decodes on its own, with padding only in the last slice.
        for (int offset = 0; offset < data.length(); offset += CHUNK) {
            int next = Math.min(offset + CHUNK, data.length());
            output.write(decode.apply(data.substring(offset, next)));
        }
    }

    static final class SizeExceeded extends IOException {}
}
