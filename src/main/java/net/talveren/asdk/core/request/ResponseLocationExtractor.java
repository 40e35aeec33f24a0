package net.talveren.asdk.core.request;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;

/**
 * Response extractor with location key.
 *
 * @param <T>
 *            holding data to be retrieved.
 */
public class ResponseLocationExtractor<T> extends ResponseHolder<T> {

    private static final String LOCATION_HEADER = "Location";

    private final String mLocation;

    public ResponseLocationExtractor(ResponseHolder<T> holder) {
        super(holder);
        mLocation = getLocation(getHeaderIterator());
    }

    private String getLocation(HeaderIterator headerItor) {
        while (headerItor.hasNext()) {
            Header header = headerItor.nextHeader();
            // Header names match in any case, and only the first Location header counts.
            if (LOCATION_HEADER.equalsIgnoreCase(header.getName())) {
                String value = header.getValue();
                // Keeps the part before the first ';', so "a;b" gives "a".
                String[] ret = value.split(";");
                if (ret.length > 0) {
                    return ret[0];
                }
            }
        }
        return null;
    }

    /**
     * Location storage Getter.
     *
     * @return location as string
     */
    public String getLocation() {
        return mLocation;
    }

    /**
     * Get status code.
     *
     * @return int
     */
    public int getStatusCode() {
        return mStatusCode;
    }
}
