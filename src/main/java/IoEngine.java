import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;

/** Owns the memory, the data slots, the handles and the completion events. */
final class IoEngine {
    final byte[] memory;
    private final StreamSource[] data;
    private final Hashtable handles = new Hashtable();
    private final Vector events = new Vector();
    private int nextHandle = 1;

    IoEngine(int memorySize, int slots) {
        memory = new byte[memorySize];
        data = new StreamSource[slots];
    }

    static int read(InputStream in, byte[] b, int offset, int length) throws IOException {
        return in.read(b, offset, length);
    }

    static void write(OutputStream out, byte[] b, int offset, int length) throws IOException {
        out.write(b, offset, length);
    }

    static void write(OutputStream out, byte[] b) throws IOException { out.write(b); }

    static void writeBuffer(IoEngine engine, OutputStream out, int offset, int length)
            throws IOException {
        out.write(engine.memory, offset, length);
    }

    static void storeBytes(IoEngine engine, int offset, byte[] src, int srcOffset, int length) {
        System.arraycopy(src, srcOffset, engine.memory, offset, length);
    }

    synchronized void setData(int slot, StreamSource source) { data[slot] = source; }

    synchronized StreamSource getData(int slot) { return data[slot]; }

    /** Puts a data object back in its slot once its task is done. */
    void release(int slot, StreamSource source) { setData(slot, source); }

    private synchronized StreamSource take(int slot) {
        StreamSource source = data[slot];
        data[slot] = null;
        return source;
    }

    private synchronized int add(Object held) {
        handles.put(new Integer(nextHandle), held);
        return nextHandle++;
    }

    private synchronized IoChannel channel(int handle) {
        return (IoChannel) handles.get(new Integer(handle));
    }

    private static void start(Runnable task) { new Thread(task).start(); }

    int connect(String url) {
        StreamHolder holder = new StreamHolder(this);
        holder.handle = add(holder);
        start(new ConnectionOpenTask(holder, url));
        return holder.handle;
    }

    void read(int handle, int dst, int length) {
        start(new StreamReadTask(this, channel(handle), dst, length));
    }

    void write(int handle, int src, int length) {
        start(new StreamFlushTask(this, channel(handle), src, length));
    }

    void readToData(int handle, int slot, int offset, int length) {
        ByteArraySource buffer = (ByteArraySource) take(slot);
        start(new BufferReadTask(this, channel(handle), buffer, slot, offset, length));
    }

    void writeFromData(int handle, int slot, int offset, int length) {
        start(new StreamWriteTask(this, channel(handle), take(slot), slot, offset, length));
    }

    /** Forgets a handle and closes what it holds; a connection still opening ends with -13. */
    void close(int handle) {
        Object held;
        synchronized (this) {
            held = handles.remove(new Integer(handle));
        }
        try {
            if (held instanceof StreamHolder) {
                StreamHolder holder = (StreamHolder) held;
                synchronized (holder) {
                    holder.cancelled = true;
                    close(holder.input, holder.output, holder.connection);
                }
            }
        } catch (IOException e) {
            // Closing is best effort; the handle is gone either way.
        }
    }

    private static void close(InputStream in, OutputStream out, Connection connection)
            throws IOException {
        if (in != null) in.close();
        if (out != null) out.close();
        if (connection != null) connection.close();
    }

    synchronized void post(int handle, int kind, int code) {
        events.addElement(new int[] {handle, kind, code});
        notifyAll();
    }

    /** Returns the oldest event {handle, kind, code}, or null when none came within millis. */
    synchronized int[] waitEvent(long millis) {
        if (events.isEmpty()) {
            try { wait(millis); }
            catch (InterruptedException e) { return null; }
        }
        if (events.isEmpty()) return null;
        int[] event = (int[]) events.firstElement();
        events.removeElementAt(0);
        return event;
    }
}
