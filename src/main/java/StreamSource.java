import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

/** A data object whose bytes are read from a URL. */
class StreamSource {
    final String url;

    StreamSource(String url) {
        this.url = url;
    }

    InputStream openStream() throws IOException {
        // Each call opens the URL anew through Connector.
        return Connector.openInputStream(url);
    }
}
