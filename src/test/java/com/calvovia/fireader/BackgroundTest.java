/*
 * Checks the one-time migration that runs on the first start after an update. A file is planted
 * under the external files directory while the stored engine version is 3, and starting
 * MainActivity must erase that file and store 4. A file planted afterwards must survive a later
 * engine lookup, which shows the erase depends on the stored version being below 4.
 */
package com.calvovia.fireader;

import android.app.Application;
import android.os.Environment;

import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Work the app does by itself: the migration on the first start after an update. */
public class BackgroundTest extends AppTest {

  private final Application app = RuntimeEnvironment.getApplication();

  private File oldFile() throws IOException {
    // The file sits two directories deep so that the images directory exists before the start;
    // mkdirs creates the parents the write needs.
    File file = new File(app.getExternalFilesDir(null), "images/1001/old.jpg");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), new byte[] {1, 2, 3});
    return file;
  }

  /** J72: the first start after an update from below version 4 erases the external files in the background and stores 4; later starts keep them. */
  @Test
  public void migrationErasesExternalFilesOnce() throws IOException {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    chosen(PrefManager.SiteVersion.Russian);
    prefs.setLastEngineVersion(3);
    File old = oldFile();
    start(MainActivity.class);
    // The erase runs in the background, so the test waits for the whole images directory to
    // disappear before it asserts anything.
    waitUntil(() -> !new File(app.getExternalFilesDir(null), "images").exists());
    assertFalse(old.exists());
    assertEquals(4, prefs.getLastEngineVersion());

    // The stored version is now 4, so a fresh file planted here must outlive the next engine
    // lookup.
    File kept = oldFile();
    Utils.getEngine(app, prefs, true);
    assertTrue(kept.exists());
  }
}
