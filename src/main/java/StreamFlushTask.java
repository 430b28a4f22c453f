/*
 * Writes length bytes of engine memory at offset to a channel's output and flushes. It then calls
 * complete(2, ...) with 1 on success, -13 when interrupted or -2 for any other IOException.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

/** Background write of engine memory to a channel's output, followed by a flush. */
final class StreamFlushTask implements Runnable {
    private final IoEngine engine;
    private IoChannel channel;
    private int offset;
    private int length;

    StreamFlushTask(IoEngine engine, IoChannel channel, int offset, int length) {
        this.engine = engine;
        this.channel = channel;
        this.offset = offset;
        this.length = length;
    }

    public final void run() {
        try {
            IoEngine.writeBuffer(engine, channel.output, offset, length);
            // Because the flush is inside the try, a failing flush is reported as -2 or -13
            // instead of 1.
            channel.output.flush();
        } catch (InterruptedIOException e) { channel.complete(2, -13); return; }
        catch (IOException e) { channel.complete(2, -2); return; }
        channel.complete(2, 1);
    }
}
