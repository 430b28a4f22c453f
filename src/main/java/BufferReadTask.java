/*
 * Runs one blocking read from a channel's input into a byte array held by the engine, then turns
 * the outcome into one result code. A positive count is passed on as the code, and other outcomes
 * map to fixed negative codes. Every path through run ends in finish, which returns the slot to
 * the engine and then signals the channel.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

/** Background read into a target buffer; releases the buffer when done. */
final class BufferReadTask implements Runnable {
    private final IoEngine engine;
    private IoChannel channel;
    private ByteArraySource buffer;
    private int slot;
    private int bufferOffset;
    private int length;

    BufferReadTask(IoEngine engine, IoChannel channel, ByteArraySource buffer,
                   int slot, int bufferOffset, int length) {
        this.engine = engine;
        this.channel = channel;
        this.buffer = buffer;
        this.slot = slot;
        this.bufferOffset = bufferOffset;
        this.length = length;
    }

    private void finish(int code) {
        engine.release(slot, buffer);
        channel.complete(1, code);
    }

    public final void run() {
        int count;
        try { count = IoEngine.read(channel.input, buffer.data, bufferOffset, length); }
        catch (InterruptedIOException e) { finish(-13); return; }
        catch (IOException e) { finish(-2); return; }
        int code;
        // For example, 512 bytes read gives 512, end of stream (-1) gives -6, and a zero count
        // gives -5.
        if (count > 0) code = count;
        else if (count == -1) code = -6;
        else code = -5;
        finish(code);
    }
}
