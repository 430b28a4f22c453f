import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;

/** Directory listing state: path, connection and entry enumeration. */
final class DirectoryCursor {
    /**
     * A plain holder with no logic; callers set and read fields directly.
     */
    String path;
    FileConnection connection;
    Enumeration entries;
}
