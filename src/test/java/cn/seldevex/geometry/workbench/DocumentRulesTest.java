/*
 * Plain JVM unit tests for the document helpers DocumentContent, DocumentLaunchQueue and
 * DocumentWriteRecovery. They cover file-name cleanup and the GeoGebra extension check, base64
 * size checks, bounded copies and read budgets, the launch queue's credit-based hand-out, and
 * staged writes that commit only once.
 */
package cn.seldevex.geometry.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class DocumentRulesTest {
    @Test
    public void namesAreMadeSafeWithinTheByteBudget() {
        assertEquals("a_b_c.ggb", DocumentContent.safeName("a/b\\c.ggb"));
        // A name made only of spaces and dots has nothing left once those are stripped, so the
        // default name is used; the next line shows that trailing dots and spaces are dropped from
        // an otherwise valid name.
        assertEquals("课件", DocumentContent.safeName(" .. "));
        assertEquals("x", DocumentContent.safeName("x. . "));
        // Each of these characters is three bytes in UTF-8, so 100 of them plus the extension
        // exceed the budget; the stem is cut at whole characters while the extension is kept: 58 ×
        // 3 + 4 = 178 bytes.
        String name = DocumentContent.safeName("角".repeat(100) + ".ggb");
        assertEquals("角".repeat(58) + ".ggb", name);
        assertTrue(DocumentContent.isGeoGebra("A.GGB"));
        assertFalse(DocumentContent.isGeoGebra(".ggb"));
    }

    @Test
    public void base64IsSizedAndCheckedBeforeDecoding() {
        // Four characters with one padding character count as 2 bytes; padding in the middle, a
        // size over the limit (3 bytes against 2) and empty input all throw.
        assertEquals(2, DocumentContent.base64Size("QUI=", 10));
        assertThrows(IllegalArgumentException.class, () -> DocumentContent.base64Size("QU=I", 10));
        assertThrows(IllegalArgumentException.class, () -> DocumentContent.base64Size("QUJD", 2));
        assertThrows(IllegalArgumentException.class, () -> DocumentContent.base64Size("", 2));
    }

    @Test
    public void copiesStopAtTheirLimit() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DocumentContent.copyBounded(new ByteArrayInputStream(new byte[10]), out, 10);
        assertEquals(10, out.size());
        assertThrows(DocumentContent.SizeExceeded.class, () -> DocumentContent.copyBounded(new ByteArrayInputStream(new byte[11]), new ByteArrayOutputStream(), 10));
        // A first argument of 20 MiB leaves a budget of 0, while 2^32 leaves the full 64.
        assertEquals(0, DocumentContent.bridgeReadBudget(20L * 1024 * 1024, 64));
        assertEquals(64, DocumentContent.bridgeReadBudget(1L << 32, 64));
    }

    @Test
    public void launchQueueHandsOutOneEventPerReadyCredit() {
        // With capacity 2, taking a frees a slot for c, and d is refused while b and c wait.
        DocumentLaunchQueue<String> queue = new DocumentLaunchQueue<>(2);
        assertTrue(queue.offer("a"));
        assertTrue(queue.offer("b"));
        assertEquals("a", queue.take());
        assertTrue(queue.offer("c"));
        assertFalse(queue.offer("d"));
        // After ready, take returns nothing; one ready yields one nextEvent, and a further ready
        // yields nothing until retryDelivery puts b back ahead of c.
        queue.ready();
        assertNull(queue.take());
        assertEquals("b", queue.nextEvent());
        assertNull(queue.nextEvent());
        queue.ready();
        assertNull(queue.nextEvent());
        queue.retryDelivery();
        assertEquals(Arrays.asList("b", "c"), queue.snapshot());
        queue.ready();
        assertEquals("b", queue.nextEvent());
        queue.delivered();
        queue.ready();
        assertEquals("c", queue.nextEvent());
        // Restored items go ahead of the queued z; with capacity 2 only x fits beside it, and
        // restore returns false because y does not fit.
        DocumentLaunchQueue<String> restored = new DocumentLaunchQueue<>(2);
        restored.offer("z");
        assertFalse(restored.restore(Arrays.asList("x", "y")));
        assertEquals(Arrays.asList("x", "z"), restored.snapshot());
    }

    @Test
    public void stagedWritesCommitOnce() throws Exception {
        File directory = Files.createTempDirectory("drafts").toFile();
        File target = new File(directory, "target");
        // stage writes the draft into directory and returns the id of its staged file; the commit
        // copies that file to target and then removes it.
        String id = DocumentWriteRecovery.stage(directory, out -> out.write("draft".getBytes(StandardCharsets.UTF_8)));
        DocumentWriteRecovery.commitStaged(directory, id, () -> new java.io.FileOutputStream(target), () -> new java.io.FileInputStream(target));
        assertEquals("draft", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(directory, id).exists());
        // A second commit of the same id must not open the target again, because this opener
        // throws if it is called.
        DocumentWriteRecovery.commitStaged(directory, id, () -> { throw new AssertionError("written twice"); }, null);
        // An id that climbs out of the directory is refused with IOException.
        assertThrows(java.io.IOException.class, () -> DocumentWriteRecovery.stagedFile(directory, "../x"));
    }
}
