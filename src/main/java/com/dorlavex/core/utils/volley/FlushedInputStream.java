package com.dorlavex.core.utils.volley;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream whose skip goes on until n bytes are skipped or the end is reached, since a
 * wrapped stream may skip fewer bytes than asked, which the bitmap decoder does not expect.
 */
public class FlushedInputStream extends FilterInputStream {

  public FlushedInputStream(InputStream inputStream) {
    super(inputStream);
  }

  @Override
  public long skip(long n) throws IOException {
    long totalBytesSkipped = 0L;
    while (totalBytesSkipped < n) {
      long bytesSkipped = in.skip(n - totalBytesSkipped);
      if (bytesSkipped == 0L) {
        // Nothing skipped: read one byte to tell a stalled stream from its end.
        if (read() < 0) {
          break;
        }
        bytesSkipped = 1;
      }
      totalBytesSkipped += bytesSkipped;
    }
    return totalBytesSkipped;
  }
}
