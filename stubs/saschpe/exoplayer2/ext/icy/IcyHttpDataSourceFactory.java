// Stand-in for saschpe's exoplayer2-ext-icy (not served): an HTTP DataSource over OkHttp that strips the ICY
// metadata and reports the ICY headers and each new StreamTitle.
package saschpe.exoplayer2.ext.icy;

import android.net.Uri;
import com.google.android.exoplayer2.upstream.DataSource;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

public final class IcyHttpDataSourceFactory implements DataSource.Factory {
  private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);

  public interface IcyHeadersListener {
    void onIcyHeaders(Map<String, String> icyHeaders);
  }

  public interface IcyMetadataListener {
    void onIcyMetaData(IcyMetadata icyMetadata);
  }

  public static final class IcyMetadata {
    public final String streamTitle;

    IcyMetadata(String streamTitle) { this.streamTitle = streamTitle; }
  }

  private final Builder builder;

  private IcyHttpDataSourceFactory(Builder builder) { this.builder = builder; }

  @Override public DataSource createDataSource() { return new IcyDataSource(); }

  public static final class Builder {
    private final OkHttpClient client;
    private String userAgent;
    private IcyHeadersListener icyHeadersListener;
    private IcyMetadataListener icyMetadataListener;

    public Builder(OkHttpClient client) { this.client = client; }

    public Builder setUserAgent(String userAgent) {
      this.userAgent = userAgent;
      return this;
    }

    public Builder setIcyHeadersListener(IcyHeadersListener listener) {
      icyHeadersListener = listener;
      return this;
    }

    public Builder setIcyMetadataChangeListener(IcyMetadataListener listener) {
      icyMetadataListener = listener;
      return this;
    }

    public IcyHttpDataSourceFactory build() { return new IcyHttpDataSourceFactory(this); }
  }

  private final class IcyDataSource implements DataSource {
    private Response response;
    private BufferedSource body;
    private int metaInterval;
    private int audioLeft;
    private String streamTitle;

    /**
     * Unlike ExoPlayer's HTTP data sources, which open a DataSpec and can request a byte range
     * from its position, this stub takes only a URI and always fetches the whole stream from its
     * start.
     */
    @Override public void open(Uri uri) throws IOException {
      Request.Builder request = new Request.Builder().url(uri.toString()).header("Icy-MetaData", "1");
      if (builder.userAgent != null) request.header("User-Agent", builder.userAgent);
      response = builder.client.newCall(request.build()).execute();
      // A failed response gives a plain IOException here, whereas ExoPlayer's HTTP sources throw
      // HttpDataSource.InvalidResponseCodeException, which carries the response code.
      if (!response.isSuccessful()) {
        response.close();
        throw new IOException("HTTP " + response.code() + " for " + uri);
      }
      body = response.body().source();
      Map<String, String> icyHeaders = new TreeMap<>();
      for (String name : response.headers().names()) {
        if (name.toLowerCase().startsWith("icy-")) icyHeaders.put(name.toLowerCase(), response.header(name));
      }
      if (!icyHeaders.isEmpty() && builder.icyHeadersListener != null) builder.icyHeadersListener.onIcyHeaders(icyHeaders);
      String metaint = icyHeaders.get("icy-metaint");
      metaInterval = metaint == null ? 0 : Integer.parseInt(metaint.trim());
      audioLeft = metaInterval;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
      if (metaInterval > 0 && audioLeft == 0) {
        if (body.exhausted()) return -1;
        readMetadata(body.readByteArray((body.readByte() & 0xff) * 16));
        audioLeft = metaInterval;
      }
      int read = body.read(buffer, offset, metaInterval > 0 ? Math.min(length, audioLeft) : length);
      if (read > 0 && metaInterval > 0) audioLeft -= read;
      return read;
    }

    private void readMetadata(byte[] block) {
      Matcher matcher = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
      if (!matcher.find() || matcher.group(1).equals(streamTitle)) return;
      streamTitle = matcher.group(1);
      if (builder.icyMetadataListener != null) builder.icyMetadataListener.onIcyMetaData(new IcyMetadata(streamTitle));
    }

    @Override public void close() {
      if (response != null) response.close();
    }
  }
}
