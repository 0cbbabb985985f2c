/*
 * The start command: plays the JSON-lines script named by -Dscript against the app under
 * Robolectric (see README); a first line {"launch":{"action","name","text"}} starts it with
 * another app's intent for that file.
 */
package cn.seldevex.geometry.workbench.start;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Page page = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            JSONObject launch = new JSONObject(line).optJSONObject("launch");
            if (page == null && launch != null) {
                // The app started by another app's VIEW or SEND intent for a file of the device.
                Page.file(launch.getString("name"), launch.optString("text").getBytes(StandardCharsets.UTF_8));
                page = new Page(Page.launch(launch.getString("action"), launch.getString("name")));
                continue;
            }
            if (page == null) page = new Page(null);
            page.play(line);
        }
    }
}
