package com.arellomobile.android.anlibsupport.network;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose skip keeps going until n bytes are skipped or the stream ends, instead of
 * stopping early when the wrapped stream skips 0 bytes.
 */
public class FlushedInputStream extends FilterInputStream {
	public FlushedInputStream(final InputStream in) {
		super(in);
	}

	@Override
	public long skip(final long n) throws IOException {
		long total = 0;
		while (total < n) {
			long skipped = in.skip(n - total);
			if (skipped == 0) {
				// skip may return 0 before the end; read one byte to tell that apart from EOF.
				if (read() < 0) {
					break;
				}
				skipped = 1;
			}
			total += skipped;
		}
		return total;
	}
}
