// Stand-in for ExoPlayer 2.9's DefaultDataSourceFactory (not served): every address goes to the base factory, the
// HTTP one that the service hands in.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
  private final DataSource.Factory baseDataSourceFactory;

  /**
   * Context and listener are ignored; the library reads file and content addresses locally.
   */
  public DefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
    this.baseDataSourceFactory = baseDataSourceFactory;
  }

  @Override public DataSource createDataSource() { return baseDataSourceFactory.createDataSource(); }
}
