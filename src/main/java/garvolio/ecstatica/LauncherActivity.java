/*
 * Starts the game right away when a marker file and the game's key data file both exist under the
 * app's external files dir, or under the internal files dir if that is unavailable. Otherwise it
 * shows a title and status screen and unpacks the bundled archive into that dir on a background
 * thread, using GameInstaller. Progress callbacks arrive on that worker thread and are posted to
 * the UI thread before the status text changes. On success it checks the key file, creates the
 * marker and launches; on failure it shows the error text.
 */
package garvolio.ecstatica;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** First-run installer + launcher: unpacks the bundled game archive into the
 *  external storage dir, then starts the game. */
public class LauncherActivity extends Activity {
  /**
   * Renaming this marker makes every existing install look unfinished, so the archive is unpacked
   * again.
   */
  private static final String MARKER = ".installed_v1.0.0";
  private static final String ASSET = "game.zip";

  private TextView status;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // getExternalFilesDir may return null when external storage is unavailable, so internal
    // storage is used instead.
    File root = getExternalFilesDir(null) != null
        ? getExternalFilesDir(null) : getFilesDir();
    File marker = new File(root, MARKER);
    // Both files must exist, so a marker left behind after the game data was deleted still
    // triggers a fresh unpack.
    if (marker.exists() && new File(root, "e1/CODE/ECSTATIC.FAN").exists()) {
      launch();
      return;
    }
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);
    box.setBackgroundColor(Color.BLACK);
    box.setPadding(48, 48, 48, 48);
    TextView title = new TextView(this);
    title.setText("E\u010dstatica");
    title.setTextColor(0xFFC81E14);
    title.setTextSize(34);
    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
    title.setGravity(Gravity.CENTER);
    box.addView(title);
    status = new TextView(this);
    status.setTextColor(0xFFE2D4B4);
    status.setTextSize(14);
    status.setGravity(Gravity.CENTER);
    box.addView(status);
    setContentView(box);
    new Thread(new Runnable() { @Override public void run() {
      String err = null;
      try {
        InputStream in;
        long total;
        // openFd only works for assets stored uncompressed
        try {
          AssetFileDescriptor afd = getAssets().openFd(ASSET);
          total = afd.getLength();
          in = afd.createInputStream();
        } catch (IOException noMapping) {
          in = getAssets().open(ASSET);        // compressed fallback: estimate
          // available() can be far below the true size, so progress may reach the installer's 99
          // cap early; if it returns 0, no percentages appear until the final 100.
          total = in.available();
        }
        GameInstaller.install(in, total, root, new GameInstaller.Progress() {
          @Override public void percent(final int p) {
            runOnUiThread(new Runnable() { @Override public void run() {
              status.setText("Setting up\u2026 " + p + "%");
            } });
          }
        });
        if (!new File(root, "e1/CODE/ECSTATIC.FAN").exists()) {
          throw new IOException("game data is incomplete");
        }
        // createNewFile returns false when the file already exists, so this fails only if the
        // marker was neither created nor already there.
        if (!marker.createNewFile() && !marker.exists()) {
          throw new IOException("cannot write marker");
        }
      } catch (Exception e) {
        // Some exceptions carry no message, so the exception's own text is shown instead.
        err = e.getMessage() != null ? e.getMessage() : e.toString();
      }
      final String error = err;
      runOnUiThread(new Runnable() { @Override public void run() {
        if (error == null) {
          launch();
        } else {
          status.setText("Setup failed: " + error
              + "\nFree some storage space and reopen the app.");
        }
      } });
    } }).start();
  }

  private void launch() {
    Intent it = new Intent(this, GameActivity.class);
    it.putExtra("game", "e1");
    startActivity(it);
    finish();                                  // back from the game exits
    overridePendingTransition(0, 0);
  }

}
