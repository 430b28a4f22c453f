import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

/** A file connection with its open streams and two counters. */
final class FileHandle {
    /**
     * A plain holder with no logic; callers set and read fields directly.
     */
    FileConnection connection;
    DataInputStream input;
    OutputStream output;
    int total;
    int available;
}
