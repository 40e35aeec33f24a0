package net.talveren.asdk.core.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

/**
 * Input stream entity that remembers whether its content was written or consumed, so a retry can
 * tell it is no longer repeatable.
 */
public class GreeChunkedInputStreamEntity extends InputStreamEntity {
	private static final int BUFFER_SIZE = 2048;
	private boolean consumed = false;

	public GreeChunkedInputStreamEntity(final InputStream instream,
			final long length) {
		super(instream, length);
	}

	@Override
	public void consumeContent() throws IOException {
		super.consumeContent();
		consumed = true;
	}

	@Override
	public boolean isStreaming() {
		// InputStreamEntity's isStreaming does not concern about if the stream
		// were consumed previously,
		// if the entity call consumeContent directly, isStreaming still return
		// true without concerning it has
		// been previously consumed
		return !consumed;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		if (outstream == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		final InputStream instream = this.getContent();
		final byte[] buffer = new byte[BUFFER_SIZE];
		int l;
		// A negative length, such as the -1 used by JsonClient, means stream until end of input.
		if (this.getContentLength() < 0) {
			// Read until the end of the stream
			while ((l = instream.read(buffer)) != -1) {
				outstream.write(buffer, 0, l);
			}
		} else {
			// Read until the specified content length has been read
			long remaining = this.getContentLength();
			while (remaining > 0) {
				// Each read is capped at the remaining bytes, e.g. 5000 bytes reads as 2048, 2048,
				// 904.
				l = instream.read(buffer, 0,
						(int) Math.min(BUFFER_SIZE, remaining));
				// A stream shorter than the declared length ends the write early without an error.
				if (l == -1) {
					break;
				}
				outstream.write(buffer, 0, l);
				remaining -= l;
			}
		}
		// Set only after a full write; an exception leaves the entity reported as still streaming.
		consumed = true;
	}
}
