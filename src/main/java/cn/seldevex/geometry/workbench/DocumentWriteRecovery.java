/*
 * Replaces documents through a recoverable write. write() first keeps a synced backup of the
 * original, then writes and verifies the new content, and on failure copies the backup back if the
 * target changed. stage() and commitStaged() split a write into a synced staging file and a later
 * verified copy into the target. A marker file makes repeated commits of one id return early.
 * backups() lists what failed writes left behind.
 */
package cn.seldevex.geometry.workbench;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

final class DocumentWriteRecovery {
    private static final String ID = "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}";
    private DocumentWriteRecovery() {}

    interface Writer { void write(OutputStream output) throws IOException; }
    interface Target { OutputStream open() throws IOException; }
    interface Source { InputStream open() throws IOException; }
    static final class WriteFailed extends IOException {
        final File backup;
        WriteFailed(File backup) { this.backup = backup; }
    }

    static File stagedFile(File directory, String id) throws IOException {
        // Only lowercase UUID strings pass, so an id can never carry separators or dots into the
        // path.
        if (id == null || !id.matches(ID)) throw new IOException();
        return new File(directory, id);
    }

    static String stage(File directory, Writer writer) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
        String id = UUID.randomUUID().toString();
        File file = stagedFile(directory, id);
        try (FileOutputStream output = new FileOutputStream(file)) {
            // The data is synced to disk before the id is returned, and any failure deletes the
            // half-written file.
            writer.write(output); output.getFD().sync();
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            file.delete(); throw e;
        }
        return id;
    }

    static synchronized void commitStaged(File directory, String id, Target target, Source verification)
            throws IOException {
        File staged = stagedFile(directory, id);
        File completion = new File(directory, id + ".complete");
        // The marker is written only after the copy verified, so its presence means the target
        // already got this content.
        if (completion.isFile()) return; // already published by an earlier commit
        if (!staged.isFile()) throw new IOException();
        writeAndVerify(target, verification, output -> {
            try (InputStream in = new FileInputStream(staged)) {
                DocumentContent.copyBounded(in, output, DocumentContent.MAX_DOCUMENT_BYTES);
            }
        });
        // The marker is synced before the staged file is deleted. A commit repeated after a stop
        // between these steps returns at the marker check instead of failing on the missing staged
        // file.
        try (FileOutputStream output = new FileOutputStream(completion)) { output.getFD().sync(); }
        staged.delete();
    }

    static File[] backups(File directory) {
        File[] files = directory.listFiles(file -> file.isFile()
                && file.getName().matches(ID + "-.+"));
        if (files == null) return new File[0];
        Arrays.sort(files, Comparator
                .comparingLong(File::lastModified).reversed()
                .thenComparing(File::getName));
        return files;
    }

    static File backup(File directory, String id) {
        if (id == null || !id.matches(ID)) return null;
        for (File file : backups(directory)) if (file.getName().startsWith(id + "-")) return file;
        return null;
    }

    static synchronized void write(File directory, String documentName, Source original,
            Target target, Writer writer) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
        String id = UUID.randomUUID().toString();
        // The original goes to a ".partial" name and is renamed only after a full synced copy, so
        // a backup never exists half-written.
        File partial = new File(directory, id + ".partial");
        File backup = new File(directory, id + "-" + DocumentContent.safeName(documentName));
        byte[] preserved;
        try (InputStream input = original.open();
             FileOutputStream output = new FileOutputStream(partial)) {
            MessageDigest digest = sha256();
            DigestOutputStream digestOutput = new DigestOutputStream(output, digest);
            DocumentContent.copyBounded(input, digestOutput, DocumentContent.MAX_DOCUMENT_BYTES);
            output.getFD().sync();
            // This digest later tells a failed write whether the target still holds the original.
            preserved = digest.digest();
        } catch (Throwable e) { partial.delete(); throw e; }
        try { if (!partial.renameTo(backup)) throw new IOException(); }
        catch (Throwable e) { partial.delete(); throw e; }
        partial.delete();
        try {
            // Verification rereads original, so the write succeeds only if original now yields
            // exactly the bytes written to target.
            writeAndVerify(target, original, writer);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            boolean restored = false;
            try {
                // If original still matches the preserved digest, nothing was changed and restored
                // is set without copying back. A failed read counts as a mismatch.
                if (!matches(original, preserved)) {
                    writeAndVerify(target, original, output -> {
                        try (InputStream in = new FileInputStream(backup)) {
                            DocumentContent.copyBounded(in, output,
                                    DocumentContent.MAX_DOCUMENT_BYTES);
                        }
                    });
                }
                restored = true;
            } catch (IOException | RuntimeException | OutOfMemoryError ignored) {}
            // WriteFailed carries the backup only while it is still needed, that is when restoring
            // failed or the backup couldn't be deleted.
            if (restored && backup.delete()) throw new WriteFailed(null);
            throw new WriteFailed(backup);
        }
        backup.delete();
    }

    private static boolean matches(Source source, byte[] digest) {
        try { return MessageDigest.isEqual(digest, readDigest(source)); }
        catch (IOException | RuntimeException e) { return false; }
    }

    static void writeAndVerify(Target target, Source verification, Writer writer)
            throws IOException {
        MessageDigest digest = sha256();
        try (DigestOutputStream output = new DigestOutputStream(target.open(), digest)) {
            writer.write(output);
            output.flush();
        }
        // The digest of the bytes written must equal the digest reread from verification. A null
        // verification skips the check.
        if (verification != null && !MessageDigest.isEqual(
                digest.digest(), readDigest(verification))) {
            throw new IOException();
        }
    }

    private static byte[] readDigest(Source source) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream input = source.open()) {
            // Streaming through copyBounded caps reads at MAX_DOCUMENT_BYTES, so a larger source
            // throws SizeExceeded instead of being hashed.
            DocumentContent.copyBounded(input, new OutputStream() {
                public void write(int b) { digest.update((byte) b); }
                public void write(byte[] buffer, int off, int len) {
                    digest.update(buffer, off, len);
                }
            }, DocumentContent.MAX_DOCUMENT_BYTES);
        }
        return digest.digest();
    }

    private static MessageDigest sha256() {
        // Every Java platform must provide SHA-256, so the catch branch is not expected to run.
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }
}
