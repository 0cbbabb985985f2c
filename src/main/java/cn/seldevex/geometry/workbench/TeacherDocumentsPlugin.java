/*
 * Connects the web layer to Android storage. It opens and saves GeoGebra documents and images
 * through the system document picker, overwrites files the app may write to, shares files,
 * receives files from other apps, and handles the clipboard and printing. invoke routes each JS
 * request by method name. File work runs one task at a time on the single io thread through runIo.
 * Picker and launch state live in pendingPicker and launches; the host activity must call
 * savePickerState and restorePickerState so a picker or queued file survives process death. Files
 * arriving from outside are queued and sent to the page one at a time as launchFile or launchError
 * events.
 */
package cn.seldevex.geometry.workbench;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.core.content.IntentCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

@CapacitorPlugin(name = "TeacherDocuments")
public class TeacherDocumentsPlugin extends Plugin {

    private static final int READ = Intent.FLAG_GRANT_READ_URI_PERMISSION;
    private static final int WRITE = Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    private static final int PERSIST = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
    private static final String RECOVERY_DIR = "document-overwrite-recovery";
    private static final String CREATE_DRAFT_DIR = "document-create-drafts";
    private static final String SHARE_CACHE = "shared_documents";
    private static final String BINARY_MIME = "application/octet-stream";
    private static final String GGB_MIME = "application/vnd.geogebra.file";
    private static final String LESSON_MIME = "application/vnd.geogebra.lesson";
    private static final String PICKER_REGISTRY_KEY = "teacher.documents.picker";
    private static final String PICKER_STATE = "teacher.documents.pending-picker";
    private static final String LAUNCH_STATE = "teacher.documents.pending-launches";
    private static final String INITIAL_LAUNCH = "teacher.documents.initial-launch";
    private static final int MAX_CLIPBOARD_TEXT = 128 * 1024;
    private static final long CACHE_LIFETIME = 24L * 60L * 60L * 1000L;

    /**
     * A single thread, so reads, writes and grant bookkeeping never overlap; handleOnDestroy shuts
     * it down, and later submissions are rejected and turned into DOCUMENT_IO errors.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Holds files handed in by other apps until the page takes them; its offer and restore can
     * refuse entries, which is reported to the user as too many waiting files.
     */
    private final DocumentLaunchQueue<Incoming> launches = new DocumentLaunchQueue<>(8);
    /**
     * Write grants from the picker that were not made persistent, most recent last, capped at 128
     * entries; only touched from tasks running on io.
     */
    private final LinkedHashSet<Uri> transientWriteUris = new LinkedHashSet<>();
    /**
     * Registered once in load under a fixed key, so a result that arrives after the activity is
     * recreated still reaches picked.
     */
    private ActivityResultLauncher<Intent> picker;
    /**
     * At most one picker is active; a non-null value makes showPicker refuse new requests with
     * DOCUMENT_PICKER_BUSY.
     */
    private volatile PendingPicker pendingPicker;
    /**
     * URI of the launch intent that started the activity; saved in the instance state so
     * prepareActivity can keep a recreated activity from importing it twice.
     */
    private volatile String initialLaunchUri;
    private volatile boolean destroyed;
    /**
     * True while one launch file is being read for an event; it stops pumpLaunch from starting a
     * second read before finishLaunch runs.
     */
    private boolean launchReading;

    /**
     * Registers through the activity's ActivityResultRegistry with PICKER_REGISTRY_KEY rather than
     * a per-instance key, so the registry can match a result delivered after recreation to picked.
     */
    @Override
    public void load() {
        picker = getActivity().getActivityResultRegistry().register(
            PICKER_REGISTRY_KEY,
            getActivity(),
            new ActivityResultContracts.StartActivityForResult(),
            this::picked
        );
    }

    /**
     * When a recreated activity still carries the launch intent whose URI was
     * already recorded in the saved state, replace it with a plain MAIN intent
     * so the same file is not opened again.
     */
    public static void prepareActivity(Activity activity, Bundle savedInstanceState) {
        // With no saved state the process is fresh, so the intent is genuine and must be kept.
        if (savedInstanceState == null) return;
        String launch = savedInstanceState.getString(INITIAL_LAUNCH);
        if (launch == null) return;
        try {
            // intentUri can throw for malformed extras; the catch below keeps activity creation
            // alive.
            Uri currentUri = intentUri(activity.getIntent());
            if (currentUri != null && launch.equals(currentUri.toString())) {
                activity.setIntent(new Intent(Intent.ACTION_MAIN));
            }
        } catch (RuntimeException ignored) {
            // Opaque providers are rejected later; activity startup must survive them.
        }
    }

    // Restores queued launches and a picker that was open when the process was
    // killed, from the Bundles written by savePickerState.
    public static void restorePickerState(Bridge bridge, Bundle state) {
        if (state == null) return;
        TeacherDocumentsPlugin plugin = documentsPlugin(bridge);
        if (plugin == null) return;
        // A value set by handleOnNewIntent during this run takes precedence over the saved one.
        if (plugin.initialLaunchUri == null) {
            plugin.initialLaunchUri = state.getString(INITIAL_LAUNCH);
        }
        ArrayList<Bundle> launches = state.getParcelableArrayList(LAUNCH_STATE);
        if (launches != null) {
            ArrayList<Incoming> restored = new ArrayList<>();
            for (Bundle value : launches) {
                Incoming launch = Incoming.restore(value);
                if (launch != null) {
                    restored.add(launch);
                }
            }
            // Restored entries go back into the queue even if some are refused; the user is then
            // asked to reopen the missing files.
            if (!plugin.launches.restore(restored)) {
                plugin.notice("等待导入的课件过多，请重新打开所需文件");
            }
            plugin.execute(plugin::pumpLaunch);
        }
        Bundle saved = state.getBundle(PICKER_STATE);
        if (saved == null) return;
        // The original PluginCall cannot be restored, so call is null and results fall back to
        // toasts or to the launch queue.
        PendingPicker pending = new PendingPicker(
            null,
            saved.getString("name"),
            saved.getString("draft"),
            saved.getBoolean("image")
        );
        // The saved picker was already on screen, so the result is still expected through picked.
        pending.launched = true;
        Bundle targetState = saved.getBundle("target");
        pending.target = Incoming.restore(targetState);
        plugin.pendingPicker = pending;
        // If the selection had already arrived before the process died, the picker will not report
        // again, so the work is finished here.
        if (pending.target != null) {
            plugin.completePicker(pending);
        }
    }

    /**
     * Writes the state that restorePickerState reads: the initial launch URI, the queued launches
     * as Bundles, and a picker only if it was actually launched.
     */
    public static void savePickerState(Bridge bridge, Bundle state) {
        TeacherDocumentsPlugin plugin = documentsPlugin(bridge);
        if (plugin == null) return;
        if (plugin.initialLaunchUri != null) {
            state.putString(INITIAL_LAUNCH, plugin.initialLaunchUri);
        }
        ArrayList<Bundle> launches = new ArrayList<>();
        for (Incoming launch : plugin.launches.snapshot()) {
            launches.add(launch.snapshot());
        }
        // Writing no list when the queue is empty lets restorePickerState skip the queue restore
        // and pump.
        if (!launches.isEmpty()) {
            state.putParcelableArrayList(LAUNCH_STATE, launches);
        }
        PendingPicker pending = plugin.pendingPicker;
        // A picker that never reached picker.launch cannot return a result, so it is not
        // persisted.
        if (pending == null || !pending.launched) return;
        Bundle saved = new Bundle();
        saved.putString("name", pending.name);
        saved.putString("draft", pending.draft);
        saved.putBoolean("image", pending.image);
        if (pending.target != null) {
            saved.putBundle("target", pending.target.snapshot());
        }
        state.putBundle(PICKER_STATE, saved);
    }

    /**
     * Looks the plugin up by its registered name; returns null when there is no bridge or no such
     * plugin.
     */
    private static TeacherDocumentsPlugin documentsPlugin(Bridge bridge) {
        PluginHandle handle = bridge == null ? null : bridge.getPlugin("TeacherDocuments");
        return handle == null ? null : (TeacherDocumentsPlugin) handle.getInstance();
    }

    /**
     * Single entry point from JS. The "method" string picks the operation and "value" holds its
     * arguments. Operations that touch files go through runIo; picker, launch and clipboard-text
     * work runs directly or on the main thread.
     */
    @PluginMethod
    public void invoke(PluginCall call) {
        JSObject request = call.getObject("value", new JSObject());
        switch (call.getString("method", "")) {
            case "open" -> open(call, request);
            case "save" -> runIo(call, "无法保存文件", () -> save(call, request));
            case "share" -> runIo(call, "无法准备分享文件", () -> share(call, request));
            case "takeLaunch" -> takeLaunch(call);
            case "recoveryList" -> runIo(
                call,
                "无法列出保存前的课件备份",
                () -> recoveryList(call)
            );
            case "recover" -> runIo(
                call,
                "无法读取保存前的课件备份",
                () -> recover(call, request.getString("id"))
            );
            // The page is now listening, so the queue may start sending events; pumpLaunch still
            // checks for a launchFile listener.
            case "ready" -> {
                launches.ready();
                resolve(call, true);
                pumpLaunch();
            }
            case "clipboardRead", "clipboardWrite" -> clipboardText(call, request);
            case "clipboardImage" -> runIo(call, "无法复制图片", () -> clipboardImage(call, request));
            case "print" -> runIo(call, "无法准备打印图片", () -> print(call, request));
            default -> call.reject("未知的 Android 文档操作", "DOCUMENT_METHOD");
        }
    }

    /**
     * Documents get read, write and persistable grants so the same file can later be overwritten
     * in place. Images only need a one-time read.
     */
    private void open(PluginCall call, JSObject request) {
        String kind = request.getString("kind", "document");
        if (!"document".equals(kind) && !"image".equals(kind)) {
            call.reject("不支持的文件选择类型", "DOCUMENT_TYPE");
            return;
        }
        boolean image = "image".equals(kind);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(image ? "image/*" : "*/*")
            .addFlags(image ? READ : READ | WRITE | PERSIST);
        if (!image) {
            // Limits the picker to GeoGebra, lesson, zip and generic binary types; read still
            // checks the file extension after selection.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                GGB_MIME,
                LESSON_MIME,
                "application/x-geogebra",
                "application/x-geogebra-lesson",
                "application/zip",
                "application/x-zip-compressed",
                BINARY_MIME
            });
        }
        showPicker(new PendingPicker(call, null, null, image), intent);
    }

    /**
     * Overwrites in place only when a uri is given, "as" is not true, and canOverwrite confirms a
     * write grant. Otherwise it falls through to a create-document picker, for example when the
     * grant was lost after a restart.
     */
    private void save(PluginCall call, JSObject request) throws IOException {
        Payload payload = payload(request);
        String value = request.getString("uri");
        if (!Boolean.TRUE.equals(request.getBool("as")) && value != null && !value.isEmpty()) {
            Uri target = requireContentUri(Uri.parse(value));
            if (canOverwrite(target)) {
                resolve(call, overwrite(target, payload));
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(payload.mime)
            .putExtra(Intent.EXTRA_TITLE, payload.name)
            .addFlags(READ | WRITE | PERSIST);
        // The data is staged to a file before the picker opens, so the bytes survive if the
        // process dies while the user is choosing a location.
        String draft = stageDraft(payload.data);
        PendingPicker pending = new PendingPicker(call, payload.name, draft, false);
        // save runs on io, so showPicker is handed back through execute before pendingPicker is
        // checked and set.
        execute(() -> showPicker(pending, intent));
    }

    /**
     * Sets pendingPicker before posting to the main thread, so a second request arriving before
     * the launch is already refused. Any failure clears the slot, deletes the staged draft and
     * rejects the call.
     */
    private void showPicker(PendingPicker pending, Intent intent) {
        if (pendingPicker != null || destroyed) {
            deleteDraft(pending);
            pending.call.reject("请先完成当前文件选择", "DOCUMENT_PICKER_BUSY");
            return;
        }
        pendingPicker = pending;
        getBridge().executeOnMainThread(() -> {
            try {
                if (destroyed) {
                    deleteDraft(pending);
                    return;
                }
                picker.launch(intent);
                // Set only after launch succeeds, so savePickerState persists only pickers that
                // can still deliver a result.
                pending.launched = true;
            } catch (RuntimeException error) {
                execute(() -> {
                    pendingPicker = null;
                    deleteDraft(pending);
                    pending.call.reject("无法打开系统文件选择器", "DOCUMENT_PICKER");
                });
            }
        });
    }

    /**
     * Receives the picker result. A non-null target means restorePickerState already handled this
     * selection, so a late duplicate is ignored. Cancel clears the picker and its draft; success
     * records the chosen content URI and grant flags before completePicker does the work.
     */
    private void picked(ActivityResult result) {
        PendingPicker pending = pendingPicker;
        if (pending == null || pending.target != null) return;
        if (result.getResultCode() != Activity.RESULT_OK) {
            pendingPicker = null;
            deleteDraft(pending);
            if (pending.call == null) {
                notice("已取消文件选择");
            } else {
                resolve(pending.call, canceled());
            }
            return;
        }

        Intent data = result.getData();
        try {
            // The result intent's flags carry the read, write and persistable grants that
            // rememberGrant later uses.
            pending.target = new Incoming(
                requireContentUri(data == null ? null : data.getData()),
                data == null ? 0 : data.getFlags()
            );
        } catch (DocumentFailure failure) {
            pendingPicker = null;
            reject(pending.call, failure.getMessage(), failure.code);
            return;
        }

        completePicker(pending);
    }

    /**
     * Finishes a selection on io. A draft means save-as: the staged bytes go to the chosen file.
     * Without a call, which only happens after process restore, a document goes into the launch
     * queue and an image is dropped with a notice. Otherwise the file is read and returned.
     */
    private void completePicker(PendingPicker pending) {
        Incoming selected = pending.target;
        Uri uri = selected.uri;
        runIo(pending.call, pending.draft == null ? "无法打开所选文件" : "无法写入所选文件", () -> {
            try {
                if (pending.draft != null) {
                    rememberGrant(uri, selected.flags);
                    JSObject result = writeDraft(uri, pending, selected.flags);
                    if (pending.call == null) {
                        notice("已保存 " + result.getString("name"));
                    } else if (!destroyed) {
                        resolve(pending.call, result);
                    }
                } else if (pending.call == null) {
                    if (pending.image) {
                        notice("图片导入已中断，请重新选择图片");
                    } else {
                        enqueueLaunch(selected);
                    }
                } else {
                    JSObject result = read(uri, pending.image);
                    // Image grants are one-time reads, so only documents are remembered for later
                    // overwrites.
                    if (!pending.image) rememberGrant(uri, selected.flags);
                    if (!destroyed) {
                        resolve(pending.call, result);
                    }
                }
            } finally {
                // Clears the slot only if a newer picker has not replaced it.
                if (pendingPicker == pending) pendingPicker = null;
            }
        });
    }

    private JSObject read(Uri uri, boolean image) throws IOException {
        ContentResolver resolver = resolver();
        FileMetadata metadata = metadata(uri);
        String name = metadata.name;
        String mime = null;
        if (image) {
            mime = resolver.getType(uri);
            // For example, a provider reporting application/octet-stream for "a.png" falls back to
            // the extension and yields image/png.
            if (mime == null || !mime.startsWith("image/")) mime = inferMime(name);
            if (!mime.startsWith("image/")) {
                throw new DocumentFailure("DOCUMENT_TYPE", "请选择图片文件");
            }
        } else if (!DocumentContent.isGeoGebra(name) && !DocumentContent.isLesson(name)) {
            throw new DocumentFailure("DOCUMENT_TYPE", "请选择 .ggb 或 .ggblesson 课件");
        }

        int limit = image
            ? DocumentContent.MAX_IMAGE_BYTES
            : DocumentContent.MAX_DOCUMENT_BYTES;
        String data = readBase64(() -> openInput(uri), metadata.size, limit);
        JSObject result = fileInfo(DocumentContent.safeName(name), uri).put("data", data);
        if (mime != null) result.put("mime", mime);
        return result;
    }

    /**
     * Reads at most the smaller of the format limit and a heap-based budget from
     * DocumentContent.bridgeReadBudget, and encodes base64 while copying. A declaredSize of -1
     * means the size is unknown, and only the bounded copy then enforces the limit.
     */
    private static String readBase64(
        DocumentWriteRecovery.Source source,
        long declaredSize,
        int formatLimit
    ) throws IOException {
        if (declaredSize > formatLimit) throw oversized(formatLimit);
        Runtime runtime = Runtime.getRuntime();
        long heapHeadroom = runtime.maxMemory() -
            (runtime.totalMemory() - runtime.freeMemory());
        int readLimit = DocumentContent.bridgeReadBudget(heapHeadroom, formatLimit);
        // A zero budget, or a known size above the budget, fails early with DOCUMENT_MEMORY
        // instead of running out of heap halfway through.
        if (readLimit == 0 || declaredSize > readLimit) throw lowMemory();

        // Pre-sizes the buffer to the exact NO_WRAP base64 length: 10 bytes gives ((10 + 2) / 3) *
        // 4 = 16 characters. declaredSize is already at most readLimit here, so the int cast
        // cannot overflow.
        int initialCapacity = declaredSize >= 0
            ? (int) (((declaredSize + 2) / 3) * 4)
            : 32 * 1024;
        ByteArrayOutputStream encoded = new ByteArrayOutputStream(initialCapacity);
        try (
            InputStream input = source.open();
            Base64OutputStream output = new Base64OutputStream(encoded, Base64.NO_WRAP)
        ) {
            DocumentContent.copyBounded(input, output, readLimit);
        } catch (DocumentContent.SizeExceeded error) {
            // When the memory budget cut the read below the format limit, the cause is memory, not
            // file size.
            if (readLimit < formatLimit) throw lowMemory();
            throw oversized(readLimit);
        }
        if (encoded.size() == 0) {
            throw new DocumentFailure("DOCUMENT_EMPTY", "文件内容为空");
        }
        // Base64 output is pure ASCII, so this decoding is exact.
        return encoded.toString("US-ASCII");
    }

    /**
     * Overwrites an existing document through DocumentWriteRecovery.write, which receives
     * suppliers for reading the current content and for writing the new payload into the recovery
     * directory flow. Its failures are mapped to three codes so the page can tell the user whether
     * the original is intact, a backup exists, or nothing was written.
     */
    private JSObject overwrite(Uri target, Payload payload) throws IOException {
        String actual = metadata(target).name;
        // The provider's display name wins so the result and backup carry the file's real name;
        // the payload name is used only when none is reported.
        String name = actual == null || actual.isEmpty() ? payload.name : actual;
        try {
            DocumentWriteRecovery.write(
                recoveryDirectory(),
                name,
                () -> openInput(target),
                () -> openOutput(target),
                output -> writePayload(payload.data, output)
            );
        } catch (DocumentWriteRecovery.WriteFailed failure) {
            // A WriteFailed without a backup file maps to DOCUMENT_WRITE_RESTORED; one with a
            // backup maps to DOCUMENT_WRITE_RECOVERY, which points the user to the recovery list.
            if (failure.backup == null) {
                throw new DocumentFailure("DOCUMENT_WRITE_RESTORED", "保存失败，原课件已保留。请尝试另存为");
            }
            throw new DocumentFailure(
                "DOCUMENT_WRITE_RECOVERY",
                "保存失败，保存前的课件备份已保留。请打开“恢复最近自动副本”"
            );
        } catch (IOException | RuntimeException error) {
            throw new DocumentFailure(
                "DOCUMENT_BACKUP",
                "无法备份原课件，原文件未写入。请尝试另存为"
            );
        }
        return fileInfo(DocumentContent.safeName(name), target);
    }

    /**
     * Commits the staged draft into the newly created file. A reader supplier is passed only when
     * the grant includes read access, otherwise null.
     */
    private JSObject writeDraft(Uri target, PendingPicker pending, int flags)
        throws IOException {
        DocumentWriteRecovery.commitStaged(
            draftDirectory(),
            pending.draft,
            () -> openOutput(target),
            (flags & READ) != 0 ? () -> openInput(target) : null
        );
        String actual = metadata(target).name;
        return fileInfo(
            actual == null || actual.isEmpty() ? pending.name : DocumentContent.safeName(actual),
            target
        );
    }

    private InputStream openInput(Uri uri) throws IOException {
        InputStream input = resolver().openInputStream(uri);
        if (input == null) throw new IOException();
        return input;
    }

    private OutputStream openOutput(Uri uri) throws IOException {
        // Mode "wt" truncates the file, so a shorter payload leaves no trailing bytes of the old
        // content.
        OutputStream output = resolver().openOutputStream(uri, "wt");
        if (output == null) throw new IOException();
        return output;
    }

    /**
     * Before staging, removes drafts older than 24 hours but never the one owned by the current
     * picker, which may still be waiting to commit.
     */
    private String stageDraft(String data) throws IOException {
        File directory = draftDirectory();
        File[] old = directory.listFiles();
        if (old != null) {
            long cutoff = System.currentTimeMillis() - CACHE_LIFETIME;
            PendingPicker current = pendingPicker;
            for (File file : old) {
                if ((current == null || !file.getName().equals(current.draft))
                    && file.lastModified() < cutoff) {
                    file.delete();
                }
            }
        }
        return DocumentWriteRecovery.stage(directory, output -> writePayload(data, output));
    }

    private File draftFile(String id) throws IOException {
        return DocumentWriteRecovery.stagedFile(draftDirectory(), id);
    }

    private File draftDirectory() {
        return new File(getContext().getNoBackupFilesDir(), CREATE_DRAFT_DIR);
    }

    /**
     * A null draft means the picker was not a save-as, so there is nothing to delete.
     */
    private void deleteDraft(PendingPicker pending) {
        if (pending.draft == null) return;
        try {
            draftFile(pending.draft).delete();
        } catch (IOException ignored) {
            // Stale drafts are removed when the next draft is staged.
        }
    }

    private File recoveryDirectory() {
        return new File(getContext().getNoBackupFilesDir(), RECOVERY_DIR);
    }

    /**
     * Splits each backup file name into the first 36 characters as the id and everything after the
     * 37th character as the document name; recover relies on the same layout.
     */
    private void recoveryList(PluginCall call) {
        JSArray result = new JSArray();
        for (File backup : DocumentWriteRecovery.backups(recoveryDirectory())) {
            String fileName = backup.getName();
            result.put(new JSObject()
                .put("id", fileName.substring(0, 36))
                .put("name", fileName.substring(37))
                .put("modifiedAt", backup.lastModified()));
        }
        resolve(call, result);
    }

    /**
     * Looks the backup up by the id from recoveryList and returns its content with the same 64 MiB
     * document limit as read.
     */
    private void recover(PluginCall call, String id) throws IOException {
        File backup = DocumentWriteRecovery.backup(recoveryDirectory(), id);
        if (backup == null) {
            throw new DocumentFailure("DOCUMENT_RECOVERY_MISSING", "所选课件备份不可用");
        }
        resolve(call, new JSObject()
            .put("canceled", false)
            .put("name", backup.getName().substring(37))
            .put("data", readBase64(
                () -> new FileInputStream(backup),
                backup.length(),
                DocumentContent.MAX_DOCUMENT_BYTES
            )));
    }

    /**
     * Queries the provider for display name and size. Missing columns, nulls, an empty cursor or a
     * provider exception fall back to the URI's last path segment and size -1, which readBase64
     * treats as unknown.
     */
    private FileMetadata metadata(Uri uri) {
        String[] columns = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        String fallback = uri.getLastPathSegment();
        try (Cursor cursor = resolver().query(uri, columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                String name = nameIndex < 0 || cursor.isNull(nameIndex)
                    ? fallback
                    : cursor.getString(nameIndex);
                long size = sizeIndex < 0 || cursor.isNull(sizeIndex)
                    ? -1
                    : cursor.getLong(sizeIndex);
                return new FileMetadata(name, size);
            }
        } catch (RuntimeException ignored) {
            // Provider metadata is optional; callers retain a stable fallback.
        }
        return new FileMetadata(fallback, -1);
    }

    /**
     * The limit is shown in whole MiB: 64 * 1024 * 1024 gives "64".
     */
    private static DocumentFailure oversized(int limit) {
        return new DocumentFailure(
            "DOCUMENT_SIZE",
            "文件超过 " + (limit / NativePolicy.MIB) + " MiB"
        );
    }

    private static DocumentFailure lowMemory() {
        return new DocumentFailure("DOCUMENT_MEMORY", "设备可用内存不足，无法处理此文件");
    }

    /**
     * Takes a persistable grant when the picker offered one, then records write-capable URIs from
     * other providers in transientWriteUris so canOverwrite still works without persistence.
     */
    private void rememberGrant(Uri uri, int flags) {
        int mode = flags & (READ | WRITE);
        if ((flags & PERSIST) != 0 && mode != 0) {
            try {
                resolver().takePersistableUriPermission(uri, mode);
            } catch (SecurityException ignored) {
                // Some valid providers refuse long-term grants; the picker grant below
                // still supports the immediate operation without blocking file selection.
            }
        }
        if ((mode & WRITE) != 0 && !ownProvider(uri)) {
            // Remove-then-add moves a re-granted URI to the newest position; when 128 are held,
            // the oldest insertion is dropped first.
            transientWriteUris.remove(uri);
            if (transientWriteUris.size() >= 128) {
                transientWriteUris.remove(transientWriteUris.iterator().next());
            }
            transientWriteUris.add(uri);
        }
    }

    /**
     * Allows an in-place overwrite only for another provider's URI with a persisted write grant,
     * or with a remembered transient grant that checkUriPermission still confirms for this
     * process.
     */
    private boolean canOverwrite(Uri uri) {
        // URIs from the app's own FileProvider, such as share cache files, are never overwritten
        // in place.
        if (ownProvider(uri)) return false;
        for (UriPermission permission : resolver().getPersistedUriPermissions()) {
            if (permission.isWritePermission() && uri.equals(permission.getUri())) {
                return true;
            }
        }
        return transientWriteUris.contains(uri) &&
            getContext().checkUriPermission(uri, android.os.Process.myPid(),
                android.os.Process.myUid(), WRITE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean ownProvider(Uri uri) {
        return providerAuthority().equals(uri.getAuthority());
    }

    /**
     * Accepts only content URIs with an authority and at most 8192 characters; anything else
     * raises DOCUMENT_URI.
     */
    private static Uri requireContentUri(Uri uri) throws DocumentFailure {
        if (uri == null || !"content".equals(uri.getScheme()) || uri.getAuthority() == null ||
            uri.toString().length() > 8192) {
            throw new DocumentFailure("DOCUMENT_URI", "请选择 Android 系统提供的文件");
        }
        return uri;
    }

    /**
     * Writes the payload to a cache file and offers it through the system chooser. The URI is also
     * set as ClipData so the read grant flag applies to it for the receiving app.
     */
    private void share(PluginCall call, JSObject request) throws IOException {
        Payload payload = payload(request);
        Uri output = cacheFile(payload.name, payload.data);
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType(payload.mime)
            .putExtra(Intent.EXTRA_STREAM, output)
            .addFlags(READ);
        send.setClipData(ClipData.newRawUri(payload.name, output));
        runMain(call, "无法打开系统分享面板", () -> {
            getActivity().startActivity(Intent.createChooser(send, "分享课件"));
            resolve(call, fileInfo(payload.name, output));
        });
    }

    /**
     * Each shared file gets its own random directory, so identical names never collide and the
     * file keeps its display name. Directories older than CACHE_LIFETIME are pruned first, and a
     * failed write removes the new directory before rethrowing.
     */
    private Uri cacheFile(String name, String data) throws IOException {
        File shared = new File(getContext().getCacheDir(), SHARE_CACHE);
        File[] old = shared.listFiles();
        if (old != null) {
            long cutoff = System.currentTimeMillis() - CACHE_LIFETIME;
            for (File directory : old) {
                if (directory.lastModified() < cutoff) deleteShareDirectory(directory);
            }
        }
        File directory = new File(shared, UUID.randomUUID().toString());
        if (!directory.mkdirs()) throw new IOException();
        File file = new File(directory, name);
        try {
            try (OutputStream output = new FileOutputStream(file)) {
                writePayload(data, output);
            }
            return FileProvider.getUriForFile(getContext(), providerAuthority(), file);
        } catch (IOException | RuntimeException error) {
            deleteShareDirectory(directory);
            throw error;
        }
    }

    /**
     * Deletes the files directly inside the directory, then the directory itself.
     */
    private static void deleteShareDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        directory.delete();
    }

    /**
     * Handles VIEW and SEND intents carrying a content URI. When the queued intent is the
     * activity's current one, its URI is recorded as initialLaunchUri for savePickerState and
     * prepareActivity.
     */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        try {
            Uri uri = intentUri(intent);
            if (uri == null) return;
            if (enqueueLaunch(new Incoming(requireContentUri(uri), intent.getFlags()))
                && getActivity().getIntent() == intent) {
                initialLaunchUri = uri.toString();
            }
        } catch (IOException | RuntimeException ignored) {
            // Launches without a usable content URI are ignored.
        }
    }

    /**
     * Returns false and shows a notice when the queue refuses the file; otherwise schedules
     * pumpLaunch.
     */
    private boolean enqueueLaunch(Incoming launch) {
        if (!launches.offer(launch)) {
            notice("等待导入的课件过多，请稍后重新打开此文件");
            return false;
        }
        execute(this::pumpLaunch);
        return true;
    }

    /**
     * VIEW intents carry the file in their data. SEND intents carry it in EXTRA_STREAM, or failing
     * that in the first ClipData item. Any other action yields null.
     */
    private static Uri intentUri(Intent intent) {
        if (intent == null) return null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) return intent.getData();
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return null;
        Uri direct = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri.class);
        ClipData clip = intent.getClipData();
        return direct != null ? direct :
            (clip == null || clip.getItemCount() <= 0 ? null : clip.getItemAt(0).getUri());
    }

    /**
     * Lets the page pull the next queued file directly; resolves with null when none is waiting.
     */
    private void takeLaunch(PluginCall call) {
        Incoming launch = launches.take();
        if (launch == null) {
            resolve(call, JSONObject.NULL);
            return;
        }
        runIo(call, "无法打开外部课件", () -> resolve(call, readLaunch(launch)));
    }

    /**
     * Sends queued files as events one at a time. It runs only when the plugin is alive, no read
     * is in flight, and a launchFile listener exists. The read happens on io, and the result
     * returns through execute to finishLaunch, which starts the next file.
     */
    private void pumpLaunch() {
        if (destroyed || launchReading || !hasListeners("launchFile")) return;
        Incoming launch = launches.nextEvent();
        if (launch == null) return;
        launchReading = true;
        try {
            io.execute(() -> {
                try {
                    JSObject result = readLaunch(launch);
                    execute(() -> finishLaunch("launchFile", result));
                } catch (DocumentFailure failure) {
                    execute(() -> finishLaunch(
                        "launchError",
                        new JSObject().put("message", failure.getMessage())
                    ));
                } catch (IOException | RuntimeException failure) {
                    execute(() -> finishLaunch(
                        "launchError",
                        new JSObject().put("message", "无法打开外部课件")
                    ));
                } catch (OutOfMemoryError failure) {
                    execute(() -> finishLaunch(
                        "launchError",
                        new JSObject().put("message", lowMemory().getMessage())
                    ));
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor has already been shut down with the plugin.
        }
    }

    /**
     * Launch files are always treated as documents. The grant is remembered only after a
     * successful read, so unreadable files leave no entry.
     */
    private JSObject readLaunch(Incoming launch) throws IOException {
        JSObject result = read(launch.uri, false);
        rememberGrant(launch.uri, launch.flags);
        return result;
    }

    /**
     * If the listener disappeared while reading, the queue is asked to retry delivery later
     * instead of dropping the file.
     */
    private void finishLaunch(String event, JSObject payload) {
        launchReading = false;
        if (destroyed) return;
        if (!hasListeners("launchFile")) {
            launches.retryDelivery();
            return;
        }
        launches.delivered();
        try {
            notifyListeners(event, payload);
        } catch (OutOfMemoryError ignored) {
            notifyListeners(
                "launchError",
                new JSObject().put("message", lowMemory().getMessage())
            );
        }
        pumpLaunch();
    }

    /**
     * Both directions are capped at MAX_CLIPBOARD_TEXT characters (131072). Reading returns the
     * first item's text or "" when the clipboard is empty.
     */
    private void clipboardText(PluginCall call, JSObject request) {
        if ("clipboardRead".equals(call.getString("method"))) {
            runMain(call, "无法读取剪贴板", () -> {
                ClipData data = clipboard().getPrimaryClip();
                CharSequence value = data == null || data.getItemCount() == 0
                    ? null
                    : data.getItemAt(0).getText();
                if (value != null && value.length() > MAX_CLIPBOARD_TEXT) {
                    call.reject("剪贴板文字过长", "DOCUMENT_CLIPBOARD_SIZE");
                    return;
                }
                resolve(call, value == null ? "" : value.toString());
            });
        } else {
            String text = request.getString("text");
            if (text == null || text.length() > MAX_CLIPBOARD_TEXT) {
                call.reject("剪贴板文字无效或过长", "DOCUMENT_CLIPBOARD_SIZE");
                return;
            }
            runMain(call, "无法写入剪贴板", () -> {
                clipboard().setPrimaryClip(ClipData.newPlainText("课件文本", text));
                resolve(call, true);
            });
        }
    }

    /**
     * Validates the PNG before caching it, then places its content URI on the clipboard with an
     * image/png description.
     */
    private void clipboardImage(PluginCall call, JSObject request) throws IOException {
        String data = request.getString("png");
        png(data);
        Uri uri = cacheFile("课件.png", data);
        ClipData clip = new ClipData(
            "课件图片", new String[] {"image/png"}, new ClipData.Item(uri)
        );
        runMain(call, "无法写入图片剪贴板", () -> {
            clipboard().setPrimaryClip(clip);
            resolve(call, true);
        });
    }

    /**
     * Checks the requested width and height with DocumentContent.validatePrintDimensions and
     * validates the PNG. The page is A4, landscape when the image is wider than tall: 1200×800
     * prints landscape, 800×800 portrait. DocumentPrintAdapter renders the bytes using the io
     * executor.
     */
    private void print(PluginCall call, JSObject request) throws IOException {
        Integer widthValue = request.getInteger("width");
        Integer heightValue = request.getInteger("height");
        try {
            DocumentContent.validatePrintDimensions(widthValue, heightValue);
        } catch (IllegalArgumentException error) {
            throw new DocumentFailure("DOCUMENT_PNG_SIZE", error.getMessage());
        }
        Png png = png(request.getString("png"));
        boolean pdf = Boolean.TRUE.equals(request.getBool("pdf"));
        String name = pdf ? "课件 PDF" : "课件";
        PrintAttributes.MediaSize paper = PrintAttributes.MediaSize.ISO_A4;
        PrintAttributes attributes = new PrintAttributes.Builder()
            .setMediaSize(png.width > png.height ? paper.asLandscape() : paper.asPortrait())
            .build();
        runMain(call, "无法打开 Android 打印面板", () -> {
            PrintManager manager = getActivity().getSystemService(PrintManager.class);
            manager.print(
                name,
                new DocumentPrintAdapter(getContext(), io, name, png.bytes),
                attributes
            );
            resolve(call, new JSObject().put("canceled", false));
        });
    }

    /**
     * Decodes only the header (inJustDecodeBounds), so no pixel memory is allocated. The data must
     * really be PNG with at most 16777216 pixels: 4096×4096 passes, 4097×4096 fails.
     */
    private static Png png(String base64) throws DocumentFailure {
        validateData(base64, DocumentContent.MAX_IMAGE_BYTES);
        byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (!"image/png".equals(options.outMimeType) || options.outWidth <= 0
            || options.outHeight <= 0 ||
            (long) options.outWidth * options.outHeight >
                16777216L) {
            throw new DocumentFailure("DOCUMENT_PNG", "PNG 图片无效或尺寸过大");
        }
        return new Png(bytes, options.outWidth, options.outHeight);
    }

    /**
     * For .ggb and .ggblesson names the MIME type is always derived from the extension and the
     * supplied one is ignored. Other names keep a supplied type only if it is at most 120
     * characters and has the form type/subtype.
     */
    private static Payload payload(JSObject request) throws DocumentFailure {
        String data = request.getString("data");
        validateData(data, DocumentContent.MAX_DOCUMENT_BYTES);
        String name = DocumentContent.safeName(request.getString("name"));
        String mime = request.getString("mime");
        if (DocumentContent.isGeoGebra(name) || DocumentContent.isLesson(name) ||
            mime == null || mime.length() > 120 ||
            !mime.matches("[a-zA-Z0-9!#$&^_.+-]+/[a-zA-Z0-9!#$&^_.+-]+")) {
            mime = inferMime(name);
        }
        return new Payload(data, name, mime);
    }

    /**
     * Looks the extension up in lower case, so "Photo.PNG" finds image/png. Names without a dot or
     * with an unknown extension get application/octet-stream.
     */
    private static String inferMime(String name) {
        if (DocumentContent.isGeoGebra(name)) return GGB_MIME;
        if (DocumentContent.isLesson(name)) return LESSON_MIME;
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String mime = dot < 0 ? null : MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return mime == null ? BINARY_MIME : mime;
    }

    /**
     * Turns DocumentContent.base64Size's IllegalArgumentException into DOCUMENT_DATA, keeping its
     * message.
     */
    private static void validateData(String data, int maximumBytes) throws DocumentFailure {
        try {
            DocumentContent.base64Size(data, maximumBytes);
        } catch (IllegalArgumentException error) {
            throw new DocumentFailure("DOCUMENT_DATA", error.getMessage());
        }
    }

    private static void writePayload(String data, OutputStream output) throws IOException {
        DocumentContent.writeBase64(data, output, value -> Base64.decode(value, Base64.NO_WRAP));
    }

    private static JSObject canceled() {
        return new JSObject().put("canceled", true);
    }

    private static JSObject fileInfo(String name, Uri uri) {
        return new JSObject()
            .put("canceled", false)
            .put("name", name)
            .put("uri", uri.toString());
    }

    /**
     * Every result is wrapped in a "value" field, including the null sent by takeLaunch when the
     * queue is empty.
     */
    private static void resolve(PluginCall call, Object value) {
        call.resolve(new JSObject().put("value", value));
    }

    private ContentResolver resolver() {
        return getContext().getContentResolver();
    }

    private ClipboardManager clipboard() {
        return getContext().getSystemService(ClipboardManager.class);
    }

    private String providerAuthority() {
        return getContext().getPackageName() + ".fileprovider";
    }

    /**
     * Runs file work on io and turns its failures into rejections: DocumentFailure keeps its own
     * code and message, other exceptions use the fallback, and OutOfMemoryError becomes
     * DOCUMENT_MEMORY. destroyed is checked both before queuing and inside the task, because tasks
     * queued before shutdown still run.
     */
    private void runIo(PluginCall call, String fallback, IoOperation operation) {
        if (destroyed) {
            reject(call, fallback, "DOCUMENT_IO");
            return;
        }
        try {
            io.execute(() -> {
                try {
                    if (!destroyed) {
                        operation.run();
                    } else {
                        reject(call, fallback, "DOCUMENT_IO");
                    }
                } catch (DocumentFailure failure) {
                    reject(call, failure.getMessage(), failure.code);
                } catch (IOException | RuntimeException error) {
                    reject(call, fallback, "DOCUMENT_IO");
                } catch (OutOfMemoryError error) {
                    DocumentFailure failure = lowMemory();
                    reject(call, failure.getMessage(), failure.code);
                }
            });
        } catch (RejectedExecutionException ignored) {
            reject(call, fallback, "DOCUMENT_IO");
        }
    }

    /**
     * A null call comes from a picker restored after process death, so the message is shown as a
     * toast.
     */
    private void reject(PluginCall call, String message, String code) {
        if (call == null) {
            notice(message);
        } else {
            call.reject(message, code);
        }
    }

    private void notice(String message) {
        getBridge().executeOnMainThread(() ->
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show()
        );
    }

    /**
     * Runs UI or system calls on the main thread and rejects with DOCUMENT_SYSTEM if they throw.
     */
    private void runMain(PluginCall call, String fallback, Runnable operation) {
        getBridge().executeOnMainThread(() -> {
            try {
                operation.run();
            } catch (RuntimeException ignored) {
                call.reject(fallback, "DOCUMENT_SYSTEM");
            }
        });
    }

    /**
     * Rejects the call of any open picker, because its result can no longer reach this instance,
     * then stops io so queued work sees destroyed.
     */
    @Override
    protected void handleOnDestroy() {
        destroyed = true;
        PendingPicker pending = pendingPicker;
        pendingPicker = null;
        if (pending != null && pending.call != null) {
            pending.call.reject("文件选择已中断", "DOCUMENT_PICKER_INTERRUPTED");
        }
        io.shutdown();
    }

    private interface IoOperation {
        void run() throws IOException;
    }

    /**
     * One picker request. call is null after restore; draft is the staged id for save-as and null
     * otherwise; image selects image reading; target is set once the user has chosen a file.
     */
    private static final class PendingPicker {
        final PluginCall call;
        final String name;
        final String draft;
        final boolean image;
        volatile boolean launched;
        volatile Incoming target;

        PendingPicker(PluginCall call, String name, String draft, boolean image) {
            this.call = call;
            this.name = name;
            this.draft = draft;
            this.image = image;
        }
    }

    /**
     * A file URI with its intent grant flags. snapshot and restore convert it to and from a
     * Bundle, and restore re-validates the URI and returns null for unusable entries.
     */
    private static final class Incoming {
        final Uri uri;
        final int flags;

        Incoming(Uri uri, int flags) {
            this.uri = uri;
            this.flags = flags;
        }

        Bundle snapshot() {
            Bundle bundle = new Bundle();
            bundle.putString("uri", uri.toString());
            bundle.putInt("flags", flags);
            return bundle;
        }

        static Incoming restore(Bundle bundle) {
            if (bundle == null) return null;
            String value = bundle.getString("uri");
            if (value == null) return null;
            try {
                return new Incoming(requireContentUri(Uri.parse(value)), bundle.getInt("flags"));
            } catch (DocumentFailure failure) {
                return null;
            }
        }
    }

    private static final class Payload {
        final String data;
        final String name;
        final String mime;

        Payload(String data, String name, String mime) {
            this.data = data;
            this.name = name;
            this.mime = mime;
        }
    }

    private static final class FileMetadata {
        final String name;
        final long size;

        FileMetadata(String name, long size) {
            this.name = name;
            this.size = size;
        }
    }

    private static final class Png {
        final byte[] bytes;
        final int width;
        final int height;

        Png(byte[] bytes, int width, int height) {
            this.bytes = bytes;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Carries a stable error code for the page. Because it extends IOException, runIo and
     * pumpLaunch must catch it before the generic IOException handler to keep its code.
     */
    private static final class DocumentFailure extends IOException {
        final String code;

        DocumentFailure(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
