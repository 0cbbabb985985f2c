/*
 * Checks NativeVault's sealing and its key-value storage, with KeyStoreStandIn installed before
 * each test. Sealed text opens only under the label it was sealed with and fails when altered.
 * Reads are bounded by a length limit, and forgetSession clears the session entry while leaving
 * other entries in place.
 */
package cn.seldevex.geometry.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.robolectric.RuntimeEnvironment;

import cn.seldevex.geometry.workbench.stubs.KeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeVaultTest {
    private NativeVault vault;

    @Before
    public void setUp() {
        KeyStoreStandIn.install();
        vault = new NativeVault(RuntimeEnvironment.getApplication());
    }

    @Test
    public void sealedTextOpensOnlyUnderItsLabel() {
        String sealed = vault.seal("ai:1", "密钥 sk-1");
        assertNotEquals("密钥 sk-1", sealed);
        assertEquals("密钥 sk-1", vault.unseal("ai:1", sealed));
        assertThrows(NativePolicy.Failure.class, () -> vault.unseal("ai:2", sealed));
        // Dropping the first four characters of the sealed text must raise Failure rather than
        // give back partial plain text.
        assertThrows(NativePolicy.Failure.class, () -> vault.unseal("ai:1", sealed.substring(4)));
    }

    @Test
    public void readWriteAndForgetSessionRoundTrip() {
        assertNull(vault.read("platform-state", 100));
        vault.write("platform-state", "{\"mode\":\"custom\"}");
        vault.write("outbox-1", "[]");
        assertEquals("{\"mode\":\"custom\"}", vault.read("platform-state", 100));
        // The stored text is 17 characters long, so a limit of 5 raises Failure instead of
        // returning a cut value.
        assertThrows(NativePolicy.Failure.class, () -> vault.read("platform-state", 5));
        vault.forgetSession();
        assertNull(vault.read("platform-state", 100));
        // outbox entries outlive forgetSession.
        assertEquals("[]", vault.read("outbox-1", 100));
    }
}
