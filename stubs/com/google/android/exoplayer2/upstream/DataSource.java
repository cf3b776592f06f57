// Stand-in for ExoPlayer 2.9's DataSource (not served): opens an address and reads its bytes.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;
import java.io.IOException;

public interface DataSource {
  interface Factory {
    DataSource createDataSource();
  }

  /**
   * The library's open takes a DataSpec and returns the length.
   */
  void open(Uri uri) throws IOException;

  /** Returns the count read, or -1 at the end. */
  int read(byte[] buffer, int offset, int length) throws IOException;

  void close();
}
