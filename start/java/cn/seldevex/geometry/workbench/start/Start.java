/*
 * The start command: plays the JSON-lines script named by -Dscript against the app under
 * Robolectric (see README).
 */
package cn.seldevex.geometry.workbench.start;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Page page = new Page(null);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) page.play(line);
        }
    }
}
