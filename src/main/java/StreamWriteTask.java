/*
 * Writes one source's bytes to a channel's output and flushes, then releases the source's slot and
 * completes with 1, -13 when interrupted or -2 for any other IOException. A ByteArraySource is
 * written straight from its array at offset. Any other source is opened as a stream and read fully
 * into a new array first.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/** Background write of a byte-array or stream source to a channel's output; releases the source. */
final class StreamWriteTask implements Runnable {
    private final IoEngine engine;
    private IoChannel channel;
    private StreamSource source;
    private int slot;
    private int offset;
    private int length;

    StreamWriteTask(IoEngine engine, IoChannel channel, StreamSource source,
                    int slot, int offset, int length) {
        this.engine = engine;
        this.channel = channel;
        this.source = source;
        this.slot = slot;
        this.offset = offset;
        this.length = length;
    }

    private void finish(int code) {
        engine.release(slot, source);
        channel.complete(2, code);
    }

    public final void run() {
        try {
            if (source instanceof ByteArraySource) {
                ByteArraySource buf = (ByteArraySource) source;
                IoEngine.write(channel.output, buf.data, offset, length);
            } else {
                byte[] data = new byte[length];
                DataInputStream stream = new DataInputStream(source.openStream());
                // readFully throws EOFException, an IOException, when the stream has fewer than
                // length bytes, so a short source ends with -2. The finally block closes the
                // stream in either case.
                try { stream.readFully(data); }
                finally { stream.close(); }
                IoEngine.write(channel.output, data);
            }
            channel.output.flush();
        } catch (InterruptedIOException e) { finish(-13); return; }
        catch (IOException e) { finish(-2); return; }
        finish(1);
    }
}
