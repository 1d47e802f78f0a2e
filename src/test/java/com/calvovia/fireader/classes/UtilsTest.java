/*
 * Unit tests for helpers in Utils and FileFinder, run under Robolectric, with a JUnit temporary
 * folder holding real files. They pin how byte counts become size text, how addresses are escaped,
 * the order in which FileFinder lists a tree, and that a directory move leaves behind a file it
 * could not copy.
 */
package com.calvovia.fireader.classes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules of Utils and FileFinder that the settings, the article addresses and the migration rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

  /**
   * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Counts the path elements, so a deeper file has a larger depth.
   */
  private static int depth(File file) {
    return file.toPath().getNameCount();
  }

  /** J59, J61: sizes are shown in whole units of 1024, B up to KB, MB, GB. */
  @Test
  public void sizeTextUnits() {
    assertEquals("1023 B", Utils.getSizeText(1023, "B", "KB", "MB", "GB"));
    // Sizes are cut down rather than rounded: 1536 bytes is 1.5 KB and shows as 1 KB.
    assertEquals("1 KB", Utils.getSizeText(1536, "B", "KB", "MB", "GB"));
    // One byte below 1 MB still shows in KB: 1048575 / 1024 is 1023.999, which is kept as 1023.
    assertEquals("1023 KB", Utils.getSizeText(1024 * 1024 - 1, "B", "KB", "MB", "GB"));
    assertEquals("50 MB", Utils.getSizeText(50L * 1024 * 1024, "B", "KB", "MB", "GB"));
    assertEquals("3 GB", Utils.getSizeText(3L * 1024 * 1024 * 1024, "B", "KB", "MB", "GB"));
  }

  /** Article and search addresses: spaces become +, other characters are escaped, / ? = & stay. */
  @Test
  public void encodeUrlKeepsStructure() {
    assertEquals("m.fishki.net/search/1/?qry=%D0%BA%D0%BE%D1%82+%D0%B8+dog&page=%2B%23",
        Utils.encodeUrl("m.fishki.net/search/1/?qry=кот и dog&page=+#"));
  }

  /** J72: FileFinder lists all below a folder, but not the folder, shallow first: read backwards, children come before parents. */
  @Test
  public void fileFinderOrder() throws Exception {
    File root = folder.newFolder("root");
    new File(root, "a/b").mkdirs();
    new File(root, "a/b/deep.txt").createNewFile();
    new File(root, "a/mid.txt").createNewFile();
    new File(root, "top.txt").createNewFile();
    List<File> files = new FileFinder().findAll(root.getPath());
    // Five entries: the folders a and a/b and the three files, because folders are listed along
    // with files and the root itself is left out.
    assertEquals(5, files.size());
    for (int i = 0; i < files.size(); i++) {
      assertTrue(files.get(i).getPath().startsWith(root.getPath() + File.separator));
      // Depth never decreases along the list, so a backwards walk deletes children before their
      // parents.
      if (i > 0) assertTrue(depth(files.get(i - 1)) <= depth(files.get(i)));
    }
  }

  /** A move leaves a file in place when it could not be copied, and moves the rest. */
  @Test
  public void moveDirKeepsFileThatFailedToCopy() throws Exception {
    File source = folder.newFolder("source");
    File blocked = new File(source, "blocked.txt");
    File moved = new File(source, "moved.txt");
    Files.write(blocked.toPath(), new byte[] {1});
    Files.write(moved.toPath(), new byte[] {2});
    File destination = folder.newFolder("destination");
    // A directory with the same name takes the target path, so copying blocked.txt fails.
    new File(destination, "blocked.txt").mkdir();
    Utils.copyOrMoveDir(source.getPath(), destination.getPath(), true, true);
    // The file that failed stays in the source so it is not lost, while the other file is copied
    // and then removed.
    assertTrue(blocked.exists());
    assertFalse(moved.exists());
    assertTrue(new File(destination, "moved.txt").isFile());
  }
}
