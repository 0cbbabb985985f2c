/*
 * Tests the TeacherDocuments plugin through Page: opening documents and images with the picker,
 * saving in place or through the create picker, recovering from failed overwrites, sharing, launch
 * intents, pickers across activity recreation, the clipboard and printing. Files are placed with
 * Page.file and read back from DocumentsStandIn.folder, and the picker is answered with page.pick.
 * Methods that wait on a picker are started with send, so the test can answer the picker before
 * awaiting the reply id; the others go through call. DocumentsStandIn.failWrites is static, so
 * tearDown resets it after each test.
 */
package cn.seldevex.geometry.workbench;

import static cn.seldevex.geometry.workbench.TeacherAndroidPlatformTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Base64;

import cn.seldevex.geometry.workbench.start.Page;
import cn.seldevex.geometry.workbench.stubs.DocumentsStandIn;
import cn.seldevex.geometry.workbench.stubs.PrintStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeacherDocumentsTest {
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAEElEQVR4nGP438AARwzIHACjqgv5HOrzZgAAAABJRU5ErkJggg==";

    @After
    public void tearDown() {
        DocumentsStandIn.failWrites = 0;
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Reads the bytes the plugin wrote under name and decodes them as UTF-8.
     */
    private static String stored(String name) throws Exception {
        return new String(Files.readAllBytes(new File(DocumentsStandIn.folder, name).toPath()), StandardCharsets.UTF_8);
    }

    private static JSONObject docs(Page page, String method, JSONObject value) throws Exception {
        return page.call("TeacherDocuments", method, value);
    }

    /**
     * Works like refusal in TeacherAndroidPlatformTest but returns the error code instead of the
     * message.
     */
    private static String code(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    /**
     * Returns the reply id of an async open; its result arrives only after page.pick has answered
     * the picker.
     */
    private static String open(Page page, String kind) throws Exception {
        return page.send("TeacherDocuments", "invoke", new JSONObject().put("method", "open").put("value", new JSONObject().put("kind", kind)));
    }

    private static String save(Page page, JSONObject value) throws Exception {
        return page.send("TeacherDocuments", "invoke", new JSONObject().put("method", "save").put("value", value));
    }

    /** Opens name through the picker, so the app holds its write grant. */
    private static JSONObject opened(Page page, String name, String text) throws Exception {
        Page.file(name, text.getBytes(StandardCharsets.UTF_8));
        String id = open(page, "document");
        page.pick(name);
        return page.await(id, 5000);
    }

    @Test
    public void opensDocumentsAndImagesThroughThePicker() throws Exception {
        Page page = new Page(null);
        JSONObject document = (JSONObject) value(opened(page, "圆.ggb", "circle"));
        assertEquals("圆.ggb", document.getString("name"));
        assertEquals(base64("circle"), document.getString("data"));
        assertEquals(DocumentsStandIn.uri("圆.ggb").toString(), document.getString("uri"));
        // A .txt file picked as a document is refused by its type.
        assertEquals("DOCUMENT_TYPE", code(opened(page, "笔记.txt", "text")));

        String id = open(page, "document");
        // While one open waits on the picker, a second open is refused at once with
        // DOCUMENT_PICKER_BUSY.
        assertEquals("DOCUMENT_PICKER_BUSY", code(page.await(open(page, "document"), 5000)));
        // Picking nothing ends the first open as canceled rather than as an error.
        page.pick(null);
        assertTrue(((JSONObject) value(page.await(id, 5000))).getBoolean("canceled"));

        Page.file("图.png", Base64.decode(PNG, Base64.DEFAULT));
        id = open(page, "image");
        page.pick("图.png");
        JSONObject image = (JSONObject) value(page.await(id, 5000));
        assertEquals("image/png", image.getString("mime"));
        // The image comes back with its mime type and with exactly the base64 text it was written
        // from.
        assertEquals(PNG, image.getString("data"));
    }

    @Test
    public void savesInPlaceOrThroughTheCreatePicker() throws Exception {
        Page page = new Page(null);
        String uri = ((JSONObject) value(opened(page, "方.ggb", "square v1"))).getString("uri");
        JSONObject over = new JSONObject().put("uri", uri).put("name", "方.ggb").put("data", base64("square v2"));
        // Saving with the uri of the opened document overwrites that same document.
        assertEquals(uri, ((JSONObject) value(page.await(save(page, over), 5000))).getString("uri"));
        assertEquals("square v2", stored("方.ggb"));
        // A successful overwrite leaves no recovery backup behind.
        assertEquals(0, ((JSONArray) value(docs(page, "recoveryList", null))).length());

        // This uri was never opened through the picker, so the app holds no write grant for it and
        // falls back to the create picker.
        String id = save(page, new JSONObject().put("uri", DocumentsStandIn.uri("未授权.ggb").toString()).put("name", "新.ggb").put("data", base64("fresh")));
        assertTrue(page.pick("另存.ggb").startsWith(Intent.ACTION_CREATE_DOCUMENT));
        // The saved name is the one chosen in the picker, not the requested 新.ggb.
        assertEquals("另存.ggb", ((JSONObject) value(page.await(id, 5000))).getString("name"));
        assertEquals("fresh", stored("另存.ggb"));
    }

    @Test
    public void failedOverwriteRestoresTheOriginalOrKeepsARecoverableBackup() throws Exception {
        Page page = new Page(null);
        String uri = ((JSONObject) value(opened(page, "角.ggb", "angle v1"))).getString("uri");
        JSONObject over = new JSONObject().put("uri", uri).put("name", "角.ggb").put("data", base64("angle v2"));
        // With one failing write the original is put back, so the save reports
        // DOCUMENT_WRITE_RESTORED and the file content is unchanged.
        DocumentsStandIn.failWrites = 1;
        assertEquals("DOCUMENT_WRITE_RESTORED", code(page.await(save(page, over), 5000)));
        assertEquals("angle v1", stored("角.ggb"));
        assertEquals(0, ((JSONArray) value(docs(page, "recoveryList", null))).length());

        // With two failing writes the original is not restored in place; a backup is listed for
        // recovery instead.
        DocumentsStandIn.failWrites = 2;
        assertEquals("DOCUMENT_WRITE_RECOVERY", code(page.await(save(page, over), 5000)));
        JSONObject backup = ((JSONArray) value(docs(page, "recoveryList", null))).getJSONObject(0);
        assertEquals("角.ggb", backup.getString("name"));
        JSONObject recovered = (JSONObject) value(docs(page, "recover", new JSONObject().put("id", backup.getString("id"))));
        assertEquals(base64("angle v1"), recovered.getString("data"));
        // An id that is not in the recovery list gives DOCUMENT_RECOVERY_MISSING.
        assertEquals("DOCUMENT_RECOVERY_MISSING", code(docs(page, "recover", new JSONObject().put("id", "00000000-0000-0000-0000-000000000000"))));
    }

    @Test
    public void sharesThroughTheChooserWithAFileProviderUri() throws Exception {
        Page page = new Page(null);
        value(docs(page, "share", new JSONObject().put("name", "分享.ggb").put("data", base64("shared"))));
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        // share starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent carrying the file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("cn.seldevex.geometry.workbench.fileprovider", uri.getAuthority());
        // Reading the shared uri through the content resolver returns the original bytes.
        try (java.io.InputStream in = page.activity.getContentResolver().openInputStream(uri)) {
            assertEquals("shared", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void launchedFilesReachThePageOnceAndOneAtATime() throws Exception {
        Page.file("启动.ggb", "launched".getBytes(StandardCharsets.UTF_8));
        Page page = new Page(Page.launch("VIEW", "启动.ggb"));
        // The launch intent given at creation is handed over once by takeLaunch, after which
        // takeLaunch returns null.
        assertEquals("启动.ggb", ((JSONObject) value(docs(page, "takeLaunch", null))).getString("name"));
        assertTrue(docs(page, "takeLaunch", null).getJSONObject("data").isNull("value"));

        Page.file("坏.txt", "x".getBytes(StandardCharsets.UTF_8));
        page.listen("TeacherDocuments", "launchFile");
        page.listen("TeacherDocuments", "launchError");
        // Two more intents arrive while the page is running: a shared .ggb file and a VIEW of a
        // .txt file.
        page.controller.newIntent(Page.launch("SEND", "启动.ggb"));
        page.controller.newIntent(Page.launch("VIEW", "坏.txt"));
        value(docs(page, "ready", null));
        page.settle(500);
        // After one ready, exactly one event whose name starts with launch has reached the page,
        // so queued files are released one per ready.
        assertEquals(1, page.output.stream().filter(line -> line.startsWith("event launch")).count());
        assertTrue(page.output.stream().anyMatch(line -> line.startsWith("event launchFile") && line.contains("启动.ggb")));
        // The second ready releases the .txt file, which arrives as a launchError naming the
        // accepted extensions.
        value(docs(page, "ready", null));
        page.settle(500);
        assertTrue(page.output.stream().anyMatch(line -> line.startsWith("event launchError") && line.contains("请选择 .ggb 或 .ggblesson 课件")));
    }

    @Test
    public void recreatedActivityKeepsTheQueueAndImportsTheLaunchOnce() throws Exception {
        Page.file("重启.ggb", "again".getBytes(StandardCharsets.UTF_8));
        Page page = new Page(Page.launch("VIEW", "重启.ggb"));
        // The pending launch survives recreate and is still taken only once.
        page.recreate();
        assertEquals("重启.ggb", ((JSONObject) value(docs(page, "takeLaunch", null))).getString("name"));
        assertTrue(docs(page, "takeLaunch", null).getJSONObject("data").isNull("value"));
    }

    @Test
    public void pickersCompleteAfterProcessDeath() throws Exception {
        Page page = new Page(null);
        Page.file("恢复.ggb", "restored".getBytes(StandardCharsets.UTF_8));
        open(page, "document");
        page.recreate();
        // The open's reply id is never awaited; after recreate, the picked document is read back
        // through takeLaunch instead.
        page.pick("恢复.ggb");
        assertEquals("恢复.ggb", ((JSONObject) value(docs(page, "takeLaunch", null))).getString("name"));

        // With as set, the save goes through the create picker, and recreate runs before pick
        // answers it.
        save(page, new JSONObject().put("name", "草稿.ggb").put("data", base64("draft")).put("as", true));
        page.recreate();
        page.pick("草稿.ggb");
        // After recreate the picked save still writes the file and reports by toast.
        assertEquals("draft", stored("草稿.ggb"));
        assertTrue(page.output.toString(), page.output.contains("toast: 已保存 草稿.ggb"));
    }

    @Test
    public void clipboardTakesBoundedTextAndCheckedPngs() throws Exception {
        Page page = new Page(null);
        value(docs(page, "clipboardWrite", new JSONObject().put("text", "∠A = 60°")));
        assertEquals("∠A = 60°", value(docs(page, "clipboardRead", null)));
        // 128 * 1024 + 1 is 131073 characters, one past 131072, so the write is refused by size.
        assertEquals("DOCUMENT_CLIPBOARD_SIZE", code(docs(page, "clipboardWrite", new JSONObject().put("text", "x".repeat(128 * 1024 + 1)))));

        value(docs(page, "clipboardImage", new JSONObject().put("png", PNG)));
        ClipData clip = page.activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("image/png", clip.getDescription().getMimeType(0));
        // The image goes to the clipboard as a content uri with mime type image/png rather than as
        // inline data.
        assertEquals("content", clip.getItemAt(0).getUri().getScheme());
        // Bytes that are not a PNG are refused with DOCUMENT_PNG.
        assertEquals("DOCUMENT_PNG", code(docs(page, "clipboardImage", new JSONObject().put("png", base64("not a png")))));
    }

    @Test
    public void printsAWidePngOnALandscapeA4Page() throws Exception {
        Page page = new Page(null);
        PrintStandIn.JOBS.clear();
        // Width 4 and height 2 make the image wider than tall, and the job is set to landscape A4.
        value(docs(page, "print", new JSONObject().put("png", PNG).put("width", 4).put("height", 2)));
        PrintStandIn.Job job = PrintStandIn.JOBS.remove(0);
        assertEquals(PrintAttributes.MediaSize.ISO_A4.getId(), job.attributes.getMediaSize().getId());
        assertFalse(job.attributes.getMediaSize().isPortrait());
        // Fitted to the width of the 841x595 pt page and centred vertically.
        String spooled = page.spool(job, File.createTempFile("print", ".pdf"));
        assertTrue(spooled, spooled.contains("1 page; written") && spooled.endsWith("page 841x595 pt, image at 0,87-841,508"));
        // A zero width is refused with DOCUMENT_PNG_SIZE.
        assertEquals("DOCUMENT_PNG_SIZE", code(docs(page, "print", new JSONObject().put("png", PNG).put("width", 0).put("height", 2))));
    }

    @Test
    public void printAdapterLaysOutOnePageAndRefusesWritesItCannotServe() throws Exception {
        // The adapter is built directly from a fresh Page's activity, its own single-thread
        // executor, a title and the decoded PNG bytes.
        DocumentPrintAdapter adapter = new DocumentPrintAdapter(page().activity, Executors.newSingleThreadExecutor(), "课件", Base64.decode(PNG, Base64.DEFAULT));
        int[] pages = {0};
        adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(),
            new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { pages[0] = info.getPageCount(); }
            }, null);
        // Layout for A4 reports one page.
        assertEquals(1, pages[0]);
        String[] result = new String[1];
        PrintDocumentAdapter.WriteResultCallback callback = new PrintDocumentAdapter.WriteResultCallback() {
            @Override public void onWriteFinished(PageRange[] written) { result[0] = "finished " + written.length; }
            @Override public void onWriteFailed(CharSequence error) { result[0] = "failed " + error; }
            @Override public void onWriteCancelled() { result[0] = "cancelled"; }
        };
        File pdf = File.createTempFile("print", ".pdf");
        // PageRange indices start at zero, so 1 to 2 asks for the second and third pages, which
        // the one-page document lacks; the write finishes with no ranges written.
        adapter.onWrite(new PageRange[] {new PageRange(1, 2)}, ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE), new CancellationSignal(), callback);
        assertEquals("finished 0", result[0]);
        CancellationSignal canceled = new CancellationSignal();
        canceled.cancel();
        // A signal cancelled before the call ends the write through onWriteCancelled.
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE), canceled, callback);
        assertEquals("cancelled", result[0]);
        adapter.onFinish();
        // After onFinish the adapter refuses further writes through onWriteFailed.
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE), new CancellationSignal(), callback);
        assertEquals("failed 打印任务已关闭", result[0]);
    }

    /**
     * Builds a fresh Page for the adapter test, which only needs its activity.
     */
    private static Page page() {
        return new Page(null);
    }
}
