package garvolio.ecstatica;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Installer: unpack the bundled game zip into the storage dir,
 *  entry by entry, reporting percent progress over the bytes read from the archive. */
final class GameInstaller {
  private GameInstaller() {}

  interface Progress { void percent(int p); }  // 0..100; called when the percentage changes

  /**
   * The percentage is bytes read from the archive times 100 over uncompressedTotal, capped at 99.
   * For example, 30 of 120 MB read reports 25. Only the final call reports 100.
   */
  static void install(InputStream raw, long uncompressedTotal, File dest,
                      Progress progress) throws IOException {
    final AtomicLong bytesRead = new AtomicLong();
    // counts the bytes pulled from the underlying archive stream
    InputStream counting = new FilterInputStream(raw) {
      @Override public int read() throws IOException {
        int r = super.read();
        if (r >= 0) bytesRead.incrementAndGet();
        return r;
      }
      @Override public int read(byte[] b, int o, int l) throws IOException {
        int r = super.read(b, o, l);
        if (r > 0) bytesRead.addAndGet(r);
        return r;
      }
    };
    // The trailing separator makes a sibling such as "game2" fail the prefix check against "game".
    String destPath = dest.getCanonicalPath() + File.separator;
    int lastPct = -1;
    try (ZipInputStream zin = new ZipInputStream(counting)) {
      ZipEntry entry;
      byte[] buf = new byte[65536];
      while ((entry = zin.getNextEntry()) != null) {
        File out = new File(dest, entry.getName());
        // reject entries that would escape the destination directory
        if (!out.getCanonicalPath().startsWith(destPath)) {
          throw new IOException("bad entry " + entry.getName());
        }
        if (entry.isDirectory()) {
          out.mkdirs();
        } else {
          File parent = out.getParentFile();
          if (parent != null) parent.mkdirs();
          try (OutputStream os = new FileOutputStream(out)) {
            int n;
            while ((n = zin.read(buf)) > 0) os.write(buf, 0, n);
          }
          // Progress is checked only after each file entry finishes, so directory entries never
          // report.
          if (progress != null && uncompressedTotal > 0) {
            int pct = (int) Math.min(99, bytesRead.get() * 100 / uncompressedTotal);
            if (pct != lastPct) {
              lastPct = pct;
              progress.percent(pct);
            }
          }
        }
      }
    }
    if (progress != null) progress.percent(100);
  }
}
