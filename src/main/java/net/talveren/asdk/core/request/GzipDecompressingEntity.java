/*
 * Presents a gzip-compressed entity as its decompressed content: each getContent stream is wrapped
 * in a GZIPInputStream, and the length is reported as -1 because the uncompressed size is not
 * known in advance.
 */
package net.talveren.asdk.core.request;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class GzipDecompressingEntity extends HttpEntityWrapper {

	public GzipDecompressingEntity(final HttpEntity entity) {
		super(entity);
	}

	@Override
	public InputStream getContent() throws IOException {
		return new GZIPInputStream(wrappedEntity.getContent());

	}

	@Override
	public long getContentLength() {
		return -1;
	}

}
