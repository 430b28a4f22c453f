/*
 * Reads up to length bytes from a channel's input into a fresh scratch array on a background
 * thread. It copies what arrived into engine memory at offset and completes with the byte count,
 * or with a negative code.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

/** Background read of a single chunk from a channel's input into the engine's memory. */
final class StreamReadTask implements Runnable {
    private final IoEngine engine;
    private IoChannel channel;
    private int offset;
    private int length;

    StreamReadTask(IoEngine engine, IoChannel channel, int offset, int length) {
        this.engine = engine;
        this.channel = channel;
        this.offset = offset;
        this.length = length;
    }

    public final void run() {
        byte[] scratch = new byte[length];
        int n;
        try { n = IoEngine.read(channel.input, scratch, 0, length); }
        catch (InterruptedIOException e) { channel.complete(1, -13); return; }
        catch (IOException e) { channel.complete(1, -2); return; }
        int code;
        // Only the n bytes read are copied, so a 100-byte read for a 512-byte request leaves the
        // other 412 bytes of the region untouched.
        if (n > 0) { IoEngine.storeBytes(engine, offset, scratch, 0, n); code = n; }
        else if (n == -1) code = -6;
        else code = -5;
        channel.complete(1, code);
    }
}
