/*
 * IoEngine hands out numeric handles for stream connections, files, directory listings and PIM
 * lists, and moves bytes between them and one shared memory array. Each stream connect, read and
 * write runs on its own new thread and reports back later as a {handle, kind, code} event, which
 * waitEvent takes from a queue oldest first. File, listing and PIM calls run on the caller's
 * thread and return their result directly. Data slots hold sources whose bytes can be sent to a
 * channel or filled from it; a transfer empties its slot when it starts, and release stores a
 * source back. A handle is valid until close removes it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.pim.PIM;

/** Owns the memory, the data slots, the handles and the completion events. */
final class IoEngine {
    /**
     * Stream reads and file reads land here at the offsets the caller passes, and writes take
     * their bytes from here; callers also read and fill it directly.
     */
    final byte[] memory;
    /**
     * Indexed by slot number, with its size fixed at construction; a slot outside that range
     * throws ArrayIndexOutOfBoundsException.
     */
    private final StreamSource[] data;
    /**
     * Maps an Integer handle to a StreamHolder, FileHandle, DirectoryCursor or PimCursor; close
     * uses the held object's type to decide how to close it.
     */
    private final Hashtable handles = new Hashtable();
    /**
     * Each element is an int[3] event; the queue is guarded by the engine's monitor, which also
     * carries the wait and notifyAll between post and waitEvent.
     */
    private final Vector events = new Vector();
    /**
     * Handles count up from 1 and are not reused after close.
     */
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

    /**
     * The offset indexes the engine's memory, not a separate buffer.
     */
    static void writeBuffer(IoEngine engine, OutputStream out, int offset, int length)
            throws IOException {
        out.write(engine.memory, offset, length);
    }

    static void storeBytes(IoEngine engine, int offset, byte[] src, int srcOffset, int length) {
        System.arraycopy(src, srcOffset, engine.memory, offset, length);
    }

    synchronized void setData(int slot, StreamSource source) { data[slot] = source; }

    synchronized StreamSource getData(int slot) { return data[slot]; }

    void release(int slot, StreamSource source) { setData(slot, source); }

    /**
     * Clearing the slot while a transfer owns its source means getData returns null until release
     * stores a source back.
     */
    private synchronized StreamSource take(int slot) {
        StreamSource source = data[slot];
        data[slot] = null;
        return source;
    }

    private synchronized int add(Object held) {
        handles.put(new Integer(nextHandle), held);
        // Post-increment returns the handle just stored: the first call stores and returns 1 and
        // leaves 2 for the next.
        return nextHandle++;
    }

    private Object get(int handle) { return handles.get(new Integer(handle)); }

    /**
     * A fresh thread per call lets the caller return at once; the result arrives only as a posted
     * event.
     */
    private static void start(Runnable task) { new Thread(task).start(); }

    int connect(String url) {
        StreamHolder holder = new StreamHolder();
        holder.engine = this;
        // The handle is set before the task starts, so every event the task posts carries it.
        holder.handle = add(holder);
        start(new ConnectionOpenTask(holder, url));
        return holder.handle;
    }

    void read(int handle, int dst, int length) {
        start(new StreamReadTask(this, (IoChannel) get(handle), dst, length));
    }

    void write(int handle, int src, int length) {
        start(new StreamFlushTask(this, (IoChannel) get(handle), src, length));
    }

    void readToData(int handle, int slot, int offset, int length) {
        // The cast requires a ByteArraySource, since bytes are read into its array; any other
        // source throws ClassCastException here on the caller's thread.
        ByteArraySource buffer = (ByteArraySource) take(slot);
        start(new BufferReadTask(this, (IoChannel) get(handle), buffer, slot, offset, length));
    }

    void writeFromData(int handle, int slot, int offset, int length) {
        // Any StreamSource works here, since its bytes are only read out.
        start(new StreamWriteTask(this, (IoChannel) get(handle), take(slot), slot, offset, length));
    }

    /** Opens a file in Connector's mode; writes append. Returns a handle, or -2. */
    int fileOpen(String url, int mode) {
        FileHandle file = new FileHandle();
        try {
            file.connection = (FileConnection) Connector.open(url, mode);
            // READ mode opens only an existing file; other modes create it first so fileSize and
            // openOutputStream can succeed.
            if (mode != Connector.READ && !file.connection.exists()) file.connection.create();
            // total is the offset where appending starts, and available counts the bytes not yet
            // read.
            file.total = (int) file.connection.fileSize();
            file.available = file.total;
            if (mode != Connector.WRITE) file.input = file.connection.openDataInputStream();
            // Opening output at the current size makes every write append: a 3-byte file takes its
            // next bytes at offset 3.
            if (mode != Connector.READ) file.output = file.connection.openOutputStream(file.total);
        } catch (Exception e) { return -2; }
        // The handle is added only after every step succeeds, so a failed open leaves nothing in
        // the table.
        return add(file);
    }

    /** Reads exactly length bytes into memory; -6 when fewer are left. */
    int fileRead(int handle, int dst, int length) {
        FileHandle file = (FileHandle) get(handle);
        // Checked before reading, so a short request consumes nothing: with 2 bytes left, asking
        // for 4 returns -6 and asking for 2 then returns 2.
        if (file.available < length) return -6;
        try { file.input.readFully(memory, dst, length); }
        catch (IOException e) { return -2; }
        file.available -= length;
        return length;
    }

    int fileWrite(int handle, int src, int length) {
        FileHandle file = (FileHandle) get(handle);
        try {
            writeBuffer(this, file.output, src, length);
            // Flushing on each call puts the bytes in the file before the length is returned.
            file.output.flush();
        } catch (IOException e) { return -2; }
        file.total += length;
        return length;
    }

    int fileListStart(String url) {
        DirectoryCursor cursor = new DirectoryCursor();
        cursor.path = url;
        try {
            cursor.connection = (FileConnection) Connector.open(url, Connector.READ);
            cursor.entries = cursor.connection.list();
        } catch (Exception e) { return -2; }
        return add(cursor);
    }

    String fileListNext(int handle) {
        return (String) next(((DirectoryCursor) get(handle)).entries);
    }

    int pimListOpen(int type) {
        PimCursor cursor = new PimCursor();
        cursor.list = PIM.getInstance().openPIMList(type, PIM.READ_ONLY);
        cursor.items = cursor.list.items();
        return add(cursor);
    }

    Object pimListNext(int handle) {
        return next(((PimCursor) get(handle)).items);
    }

    /**
     * Null marks the end of a listing, so callers step until they get null.
     */
    private static Object next(Enumeration items) {
        return items.hasMoreElements() ? items.nextElement() : null;
    }

    /** Forgets a handle and closes what it holds; a connection still opening ends with -13. */
    void close(int handle) {
        Object held;
        // Only the table removal holds the engine lock; closing streams happens outside it, so a
        // slow close does not block post or waitEvent.
        synchronized (this) {
            held = handles.remove(new Integer(handle));
        }
        try {
            if (held instanceof StreamHolder) {
                StreamHolder holder = (StreamHolder) held;
                // The flag is set and the streams closed under the holder's lock, so other code
                // holding that lock sees both changes or neither.
                synchronized (holder) {
                    holder.cancelled = true;
                    close(holder.input, holder.output, holder.connection);
                }
            } else if (held instanceof FileHandle) {
                FileHandle file = (FileHandle) held;
                close(file.input, file.output, file.connection);
            } else if (held instanceof DirectoryCursor) {
                ((DirectoryCursor) held).connection.close();
            } else if (held instanceof PimCursor) {
                ((PimCursor) held).list.close();
            }
        } catch (IOException e) { }
    }

    private static void close(InputStream in, OutputStream out, Connection connection)
            throws IOException {
        if (in != null) in.close();
        if (out != null) out.close();
        if (connection != null) connection.close();
    }

    /**
     * Synchronized so notifyAll is allowed; it wakes any thread blocked in waitEvent.
     */
    synchronized void post(int handle, int kind, int code) {
        events.addElement(new int[] {handle, kind, code});
        notifyAll();
    }

    /** Returns the oldest event {handle, kind, code}, or null when none came within millis. */
    synchronized int[] waitEvent(long millis) {
        try {
            // Waits at most once; millis of 0 waits with no limit, and an interrupt just falls
            // through to the check below.
            if (events.isEmpty()) wait(millis);
        } catch (InterruptedException e) { }
        // Checked again because wait can return on timeout, on interrupt or on a wakeup that
        // brought no event.
        if (events.isEmpty()) return null;
        int[] event = (int[]) events.firstElement();
        events.removeElementAt(0);
        return event;
    }
}
