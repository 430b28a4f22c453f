import java.io.InputStream;
import java.io.OutputStream;

/** A channel's streams; reports each completion to its engine under its handle. */
class IoChannel {
    IoEngine engine;
    int handle;
    InputStream input;
    OutputStream output;

    void complete(int kind, int code) {
        // Completions are queued on the engine; waitEvent hands them out in order.
        engine.post(handle, kind, code);
    }
}
