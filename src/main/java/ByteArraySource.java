import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A data object held in its own byte array. */
final class ByteArraySource extends StreamSource {
    final byte[] data;

    ByteArraySource(byte[] data) {
        // No URL is needed; openStream is overridden to read data instead.
        super(null);
        this.data = data;
    }

    InputStream openStream() {
        return new ByteArrayInputStream(data);
    }
}
