/*
 * Tests GameInstaller.install by feeding it an in-memory zip built by the zip helper, then
 * checking the files written into a temporary folder and the percentages passed to the Progress
 * callback. One test checks that every file entry comes out with its exact bytes and that reported
 * values rise strictly and end with 99 then 100. The other checks that an entry naming a path
 * above the destination is rejected with an IOException and nothing lands beside the destination.
 */
package garvolio.ecstatica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GameInstallerTest {
  /**
   * TemporaryFolder gives each test a fresh folder that is deleted afterwards, so the two tests
   * share no files.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** A zip of the given names; a name ending in "/" is a folder, any other holds content. */
  private static byte[] zip(String[] names, byte[] content) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(bytes)) {
      for (String name : names) {
        z.putNextEntry(new ZipEntry(name));
        // Folder entries get no bytes, and every file entry gets the same content array, so each
        // extracted file can be compared against that one array.
        if (!name.endsWith("/")) z.write(content);
      }
    }
    return bytes.toByteArray();
  }

  @Test public void unpacksAllEntriesAndReportsRisingCappedProgress() throws Exception {
    byte[] content = new byte[20000];
    // A fixed seed makes the bytes the same on every run.
    new Random(1).nextBytes(content);
    // There is no folder entry for "d/sub", so the install must create that parent itself for
    // "d/sub/b" to appear.
    byte[] zip = zip(new String[]{"d/", "d/a", "d/sub/b", "c", "e"}, content);
    File dest = tmp.newFolder("game");
    final List<Integer> seen = new ArrayList<>();
    // Half the real size as the total, so that the count passes 100 and the cap shows.
    GameInstaller.install(new ByteArrayInputStream(zip), zip.length / 2, dest,
        new GameInstaller.Progress() { @Override public void percent(int p) { seen.add(p); } });
    assertTrue(new File(dest, "d").isDirectory());
    for (String name : new String[]{"d/a", "d/sub/b", "c", "e"}) {
      assertArrayEquals(content, Files.readAllBytes(new File(dest, name).toPath()));
    }
    assertEquals(Integer.valueOf(99), seen.get(seen.size() - 2));
    assertEquals(Integer.valueOf(100), seen.get(seen.size() - 1));
    // The strict comparison means a repeated percentage would fail the test.
    for (int i = 1; i < seen.size(); i++) {
      assertTrue(seen.toString(), seen.get(i - 1) < seen.get(i));
    }
  }

  @Test public void refusesAnEntryOutsideTheDestination() throws Exception {
    File dest = tmp.newFolder("game");
    try {
      GameInstaller.install(new ByteArrayInputStream(zip(new String[]{"../x"}, new byte[1])),
          100, dest, null);
      fail();
    } catch (IOException e) {
      assertEquals("bad entry ../x", e.getMessage());
    }
    // The destination is tmp/game, so "../x" would resolve to x in the temporary root.
    assertFalse(new File(tmp.getRoot(), "x").exists());
  }
}
