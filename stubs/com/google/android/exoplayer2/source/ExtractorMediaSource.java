// Stand-in for ExoPlayer 2.9's ExtractorMediaSource (not served): one address read through a DataSource.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {
  private final DataSource.Factory dataSourceFactory;
  private final Uri uri;

  private ExtractorMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
    this.dataSourceFactory = dataSourceFactory;
    this.uri = uri;
  }

  /**
   * open() is not part of the library's MediaSource, which the player prepares into periods
   * instead.
   */
  @Override public DataSource open() throws IOException {
    DataSource dataSource = dataSourceFactory.createDataSource();
    dataSource.open(uri);
    return dataSource;
  }

  public static final class Factory {
    private final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

    /** Nothing is extracted here: the stand-in player drops the audio. */
    public Factory setExtractorsFactory(DefaultExtractorsFactory extractorsFactory) { return this; }

    public ExtractorMediaSource createMediaSource(Uri uri) { return new ExtractorMediaSource(dataSourceFactory, uri); }
  }
}
