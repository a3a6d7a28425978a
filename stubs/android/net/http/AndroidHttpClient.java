// Stand-in for the platform's legacy AndroidHttpClient (org.apache.http.legacy, not served): only getUngzippedContent.
package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class AndroidHttpClient {

	private AndroidHttpClient() {
	}

	/** The entity's content, unzipped when its Content-Encoding is gzip. */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream in = entity.getContent();
		Header encoding = entity.getContentEncoding();
		// A null encoding value throws; the platform returns the stream unchanged.
		if (in != null && encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
			return new GZIPInputStream(in);
		}
		return in;
	}
}
