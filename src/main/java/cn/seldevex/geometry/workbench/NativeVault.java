/*
 * Keeps the native side's small text files in the app's no-backup storage and seals secrets with
 * an AES-GCM key held in the Android keystore. A sealed value is the base64 of the 12-byte IV
 * followed by the ciphertext; its label is bound as associated data, so it opens only under the
 * same label. Every failure reaches callers as NativePolicy.Failure with a user message.
 */
package cn.seldevex.geometry.workbench;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

final class NativeVault {
    private static final String STORE = "AndroidKeyStore";
    private static final String ALIAS = "teacher-native-vault";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private final File directory;

    NativeVault(Context context) {
        directory = new File(context.getNoBackupFilesDir(), "native-vault");
    }

    /**
     * Returns null when nothing is stored under name; a file larger than maxBytes is refused
     * without being read.
     */
    synchronized String read(String name, int maxBytes) {
        File file = file(name);
        if (!file.isFile()) return null;
        NativePolicy.need(file.length() <= maxBytes, "本机数据文件过大");
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) file.length());
            DocumentContent.copyBounded(input, bytes, maxBytes);
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            throw new NativePolicy.Failure("无法读取本机数据");
        }
    }

    /**
     * Writes a synced temporary file and renames it over the old one, so a failed write leaves the
     * previous text in place.
     */
    synchronized void write(String name, String text) {
        File file = file(name);
        File temporary = new File(directory, name + ".tmp");
        try {
            NativePolicy.need(directory.isDirectory() || directory.mkdirs(), "无法保存本机数据");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(text.getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            NativePolicy.need(temporary.renameTo(file), "无法保存本机数据");
        } catch (Exception e) {
            temporary.delete();
            throw new NativePolicy.Failure("无法保存本机数据");
        }
    }

    String seal(String label, String text) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(label.getBytes(StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new NativePolicy.Failure("无法加密保存本机凭据");
        }
    }

    String unseal(String label, String sealed) {
        try {
            byte[] raw = Base64.decode(sealed, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, raw, 0, 12));
            cipher.updateAAD(label.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(raw, 12, raw.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new NativePolicy.Failure("无法解密本机凭据");
        }
    }

    void assertAvailable() {
        try {
            key();
        } catch (Exception e) {
            throw new NativePolicy.Failure("本机密钥库不可用");
        }
    }

    /**
     * Erases the stored sign-in session that NativePlatform keeps in "platform-state".
     */
    synchronized void forgetSession() {
        File file = file("platform-state");
        NativePolicy.need(!file.exists() || file.delete(), "无法清除本机登录凭据");
    }

    private File file(String name) {
        return new File(directory, name);
    }

    /**
     * The key never leaves the keystore; it is made on first use.
     */
    private static synchronized Key key() throws Exception {
        KeyStore store = KeyStore.getInstance(STORE);
        store.load(null);
        Key key = store.getKey(ALIAS, null);
        if (key != null) return key;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
