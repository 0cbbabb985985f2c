/*
 * Robolectric tests for the GeoGebra import flow and its address and archive rules. The first two
 * tests drive the plugin's geogebra method through a scripted page helper that sends the call,
 * steers the dialog's web view and awaits the answer, which value unwraps. They cover an import, a
 * cancellation, popup sign-in, a cancelled download and the choice between several files. The
 * remaining tests call GeoGebraPolicy directly on addresses that are mapped or refused and on
 * archives that are accepted or refused.
 */
package cn.seldevex.geometry.workbench;

import static cn.seldevex.geometry.workbench.TeacherAndroidPlatformTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import cn.seldevex.geometry.workbench.start.Page;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoGebraImportTest {
    /**
     * The smallest GeoGebra document, used as the geogebra.xml entry that the archive check
     * accepts.
     */
    private static final String XML = "<?xml version=\"1.0\"?><geogebra format=\"5.0\"></geogebra>";

    @Test
    public void importsTheOpenedActivityOrAnswersCanceled() throws Exception {
        Page page = new Page(null);
        String id = page.send("TeacherAndroid", "invoke", new JSONObject().put("method", "geogebra"));
        page.settle(300);
        // The mirror's sign-in prompt comes first; after signing in, a direct geogebra.org address
        // is refused, and an empty query then returns text that carries a 200 status.
        assertTrue(page.window("").contains("登录镜像站"));
        page.window("https://ggb123.cn/user/signin?name=teacher");
        assertTrue(page.window("https://www.geogebra.org/m/abcd1234").startsWith("refused"));
        assertTrue(page.window("").contains(" 200 "));
        page.click("导入到新页");
        // The import answers with a name taken from the material id and base64 data that must pass
        // validateArchive.
        JSONObject imported = (JSONObject) value(page.await(id, 10000));
        assertEquals("abcd1234.ggb", imported.getString("name"));
        GeoGebraPolicy.validateArchive(Base64.decode(imported.getString("data"), Base64.DEFAULT));

        id = page.send("TeacherAndroid", "invoke", new JSONObject().put("method", "geogebra"));
        page.settle(300);
        // When the mirror has no GGB file for a material, only a notice is shown and the call
        // stays open; closing the dialog settles it with canceled:true.
        page.window("https://ggb123.cn/m/zzzz9999");
        page.click("导入到新页");
        page.settle(1000);
        assertTrue(page.notices(), page.notices().contains("镜像站未提供 GGB 文件"));
        page.click("关闭");
        assertTrue(((JSONObject) value(page.await(id, 5000))).getBoolean("canceled"));
    }

    @Test
    public void popupSignInHistoryCancelledDownloadAndTheFigureChooser() throws Exception {
        Page page = new Page(null);
        String id = page.send("TeacherAndroid", "invoke", new JSONObject().put("method", "geogebra"));
        page.settle(300);
        page.window("");
        // A popup to a foreign host opens, but its window is refused.
        assertTrue(page.popup("https://evil.example/").startsWith("popup opened; window refused"));
        // play scripts the popup to close; once the sign-in popup closes, the account page lists
        // large-lesson.
        page.play("{\"popupCloses\":true}");
        assertTrue(page.popup("https://ggb123.cn/user/signin?name=teacher").contains("已登录镜像站"));
        assertTrue(page.window("https://ggb123.cn/u").contains("large-lesson"));
        page.play("{\"popupCloses\":true}");
        // After the second scripted close, the last output line shows the window back on the
        // sign-in page.
        assertTrue(page.output.get(page.output.size() - 1).endsWith("shows https://ggb123.cn/user/signin"));
        page.click("我的资源");
        assertTrue(page.window("").contains("large-lesson"));
        page.window("https://ggb123.cn/m/large-lesson");
        page.click("导入到新页");
        page.settle(300);
        // Cancelling the download leaves the call open, and going back returns to the account page
        // with a 200 status.
        page.click("取消下载");
        assertTrue(page.notices().contains("已取消下载"));
        page.click("返回");
        assertTrue(page.window("").startsWith("https://ggb123.cn/u 200"));
        page.click("导入到新页");
        // Given two download links, the page offers a chooser, and the chosen link names the
        // imported file.
        page.answer("[\"https://ggb123.cn/material/download/format/file/id/abcd1234\",\"https://ggb123.cn/material/download/format/file/id/pythagoras\"]");
        assertEquals("chose https://ggb123.cn/material/download/format/file/id/pythagoras", page.choose("pythagoras"));
        assertEquals("pythagoras.ggb", ((JSONObject) value(page.await(id, 10000))).getString("name"));
    }

    @Test
    public void mirrorAndResourceAddressesAreMappedOrRefused() {
        // Mapping keeps the path and query, and apps.geogebra.org moves under an extdomains path;
        // a lookalike host, plain http and user info in the address are refused.
        assertEquals("https://ggb123.cn/m/abcd?x=1", GeoGebraPolicy.mirrorURL("https://www.geogebra.org/m/abcd?x=1"));
        assertEquals("https://ggb123.cn/extdomains/apps.geogebra.org/x", GeoGebraPolicy.mirrorURL("https://apps.geogebra.org/x"));
        assertNull(GeoGebraPolicy.mirrorURL("https://xgeogebra.org/m/abcd"));
        assertNull(GeoGebraPolicy.mirrorURL("http://www.geogebra.org/m/abcd"));
        assertNull(GeoGebraPolicy.mirrorURL("https://user@ggb123.cn/u"));
        // navigation returns the address it lets through, here a Google sign-in page, and null for
        // any other host shown.
        assertEquals("https://accounts.google.com/o", GeoGebraPolicy.navigation("https://accounts.google.com/o"));
        assertNull(GeoGebraPolicy.navigation("https://evil.example/"));
        // A material page with extra path segments maps to the mirror's download address for its
        // id.
        assertEquals("https://ggb123.cn/material/download/format/file/id/abcd",
            GeoGebraPolicy.materialDownload("https://geogebra.org/m/abcd/x"));
        // A resource address loses its fragment; dot segments and non-resource paths are refused.
        assertEquals("https://ggb123.cn/resource/abcd/ef/a.ggb", GeoGebraPolicy.resourceURL("https://ggb123.cn/resource/abcd/ef/a.ggb#top"));
        assertNull(GeoGebraPolicy.resourceURL("https://ggb123.cn/resource/abcd/../a.ggb"));
        assertNull(GeoGebraPolicy.resourceURL("https://ggb123.cn/m/abcd"));
        // The extension is forced to .ggb.
        assertEquals("课件.ggb", GeoGebraPolicy.safeFilename("课件.zip"));
    }

    /**
     * Arguments alternate entry name and content, so an odd count throws
     * ArrayIndexOutOfBoundsException when the last content is read.
     */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void refused(byte[] archive) {
        assertThrows(GeoGebraPolicy.Failure.class, () -> GeoGebraPolicy.validateArchive(archive));
    }

    @Test
    public void archivesMustHoldOneSafeGeoGebraXml() throws Exception {
        GeoGebraPolicy.validateArchive(zip("geogebra.xml", XML, "geogebra_thumbnail.png", "png"));
        refused(zip("other.xml", XML));
        // Two entries named geogebra.xml: written under a same-length name, then renamed in place.
        String twice = new String(zip("geogebra.xml", XML, "geogebra.xmm", XML), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char and back, so a same-length rename keeps every
        // offset valid, and the CRCs still match because they cover content, not names; the name
        // is changed in both the local header and the central directory.
        refused(twice.replace("geogebra.xmm", "geogebra.xml").getBytes(StandardCharsets.ISO_8859_1));
        // An entity declaration, an entry that escapes the archive, a root element other than
        // geogebra and plain text are each refused.
        refused(zip("geogebra.xml", "<!DOCTYPE geogebra [<!ENTITY x \"y\">]><geogebra/>"));
        refused(zip("geogebra.xml", XML, "../escape.txt", "x"));
        refused(zip("geogebra.xml", "<html></html>"));
        refused("not a zip at all, just text".getBytes(StandardCharsets.UTF_8));
    }
}
