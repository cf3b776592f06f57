// Stand-in for ExoPlayer 2.9's MediaSource (not served): what the stand-in player loads from.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.upstream.DataSource;
import java.io.IOException;

public interface MediaSource {
  /** Opens the media's data, to be read and closed by the caller. */
  DataSource open() throws IOException;
}
