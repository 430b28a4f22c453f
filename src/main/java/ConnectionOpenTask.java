/*
 * Opens a connection on a background thread and publishes it, with its streams, into a shared
 * holder, then completes the holder with a result code. URLs starting with http open read-only,
 * take the response status as the code and get no output stream. Any other URL opens read-write,
 * keeps code 1 and also gets an output stream. The holder's cancel flag is checked under the
 * holder's lock, so a cancelled open closes the new connection instead of publishing it.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/** Background open of a StreamConnection; publishes it and its streams into the holder. */
final class ConnectionOpenTask implements Runnable {
    private StreamHolder holder;
    private String url;

    ConnectionOpenTask(StreamHolder holder, String url) {
        this.holder = holder;
        this.url = url;
    }

    public final void run() {
        boolean http = url.startsWith("http");
        StreamConnection connection = null;
        int code = 1;
        try {
            int mode = http ? Connector.READ : Connector.READ_WRITE;
            connection = (StreamConnection) Connector.open(url, mode, true);
            if (http) {
                HttpConnection httpConn = (HttpConnection) connection;
                code = httpConn.getResponseCode();
                if (code <= 0) code = -14;
                holder.state = 4;
            }
            synchronized (holder) {
                if (holder.cancelled) {
                    connection.close();
                    holder.complete(7, -13);
                    return;
                }
                if (connection == null) {
                    holder.complete(7, -2);
                    return;
                }
                holder.connection = connection;
                holder.input = connection.openInputStream();
                holder.output = http ? null : connection.openOutputStream();
            }
        } catch (Exception e) {
            // A failure on close is ignored, so the error path still completes the holder exactly
            // once, with -13 if it was cancelled and -2 otherwise.
            if (connection != null) try { connection.close(); } catch (Exception x) { }
            synchronized (holder) {
                if (holder.cancelled) holder.complete(7, -13);
                else holder.complete(7, -2);
                return;
            }
        }
        holder.complete(7, code);
    }
}
