/*
 * Robolectric tests drive LauncherActivity through its first-start setup. The start helper builds
 * the activity and pumps the main looper until it finishes or shows a failure, status reads its
 * status line, and assertLaunchedGame checks the intent it fired. The fields name a data file
 * inside the unpacked "e1" folder and a marker file in the app's external files directory. The
 * tests judge whether setup ran by whether those files exist. Within one test, later starts see
 * the files left by earlier ones, so the order of steps matters.
 */
package garvolio.ecstatica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
  private final File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
  private final File data = new File(root, "e1/CODE/ECSTATIC.FAN");
  /**
   * The failure test asserts that this marker stays absent when the unpack fails.
   */
  private final File marker = new File(root, ".installed_v1.0.0");

  /** Starts the launcher and waits, at most ten seconds, for its unpack thread to end. */
  private static Activity start() throws Exception {
    Activity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    // The loop ends when the activity finishes after a game launch, when the status starts with
    // "Setup failed", or after ten seconds; the sleep gives the unpack thread time and the idle
    // runs whatever it posted to the main looper.
    long end = System.currentTimeMillis() + 10000;
    while (!a.isFinishing() && !status(a).startsWith("Setup failed")
        && System.currentTimeMillis() < end) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return a;
  }

  private static String status(Activity a) {
    ViewGroup content = a.findViewById(android.R.id.content);
    if (content.getChildCount() == 0) return "";
    // Returns "" before any content view is set, and otherwise reads the second child of the first
    // content child as the status text.
    return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getText().toString();
  }

  private static Intent assertLaunchedGame(Activity a) {
    Intent it = shadowOf(a).getNextStartedActivity();
    assertEquals(GameActivity.class.getName(), it.getComponent().getClassName());
    assertEquals("e1", it.getStringExtra("game"));
    assertTrue(a.isFinishing());
    return it;
  }

  @Test public void firstStartUnpacksMarksAndStartsTheGame() throws Exception {
    Activity a = start();
    assertEquals("Setting up\u2026 100%", status(a));
    assertTrue(data.exists());
    assertTrue(marker.exists());
    Intent it = assertLaunchedGame(a);
    Activity game = Robolectric.buildActivity(GameActivity.class, it).setup().get();
    ViewGroup content = game.findViewById(android.R.id.content);
    assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("e1"));
  }

  @Test public void laterStartSkipsUnpackUnlessTheDataIsGone() throws Exception {
    start();
    // Overwrites the data with one byte, so a second unpack would show up as a changed length.
    try (FileOutputStream os = new FileOutputStream(data)) { os.write('x'); }
    Activity a = start();
    assertLaunchedGame(a);
    assertEquals(1, data.length());          // not unpacked again
    // The marker is still present here, so this start shows the launcher also checks the data file
    // itself.
    assertTrue(data.delete());
    a = start();
    assertEquals("Setting up\u2026 100%", status(a));
    assertLaunchedGame(a);
    assertTrue(data.exists());
  }

  @Test public void failedUnpackShowsTheErrorAndStartsNothing() throws Exception {
    // A plain file named e1 takes the place of the folder, so the unpack cannot create it and
    // fails.
    assertTrue(new File(root, "e1").createNewFile());   // a plain file where the folder must go
    Activity a = start();
    assertTrue(status(a), status(a).startsWith("Setup failed: "));
    assertTrue(status(a).endsWith("Free some storage space and reopen the app."));
    assertFalse(marker.exists());
    assertFalse(a.isFinishing());
    assertNull(shadowOf(a).getNextStartedActivity());
  }
}
