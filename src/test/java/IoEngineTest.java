/*
 * Tests drive the engine against a local HTTP server, a one-client echo socket, the file system
 * and the PIM contact list. Each asynchronous result is checked through the event queue with
 * expect, and each file or list result through its return value. Events read {handle, kind, code}:
 * kind 7 ends a connect (200 for HTTP, 1 for a socket, -2 when refused, -13 when cancelled), kind
 * 1 ends a read and kind 2 a write.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.microedition.io.Connector;
import javax.microedition.pim.PIM;
import org.junit.Test;

public class IoEngineTest {
    static { System.setProperty("user.home", "target"); }

    /**
     * JUnit builds a new test object per test, so each test gets fresh 64-byte memory, two empty
     * slots and handles starting at 1.
     */
    final IoEngine engine = new IoEngine(64, 2);

    /** Serves "hello". */
    static String serve() throws Exception {
        // Port 0 takes any free port, which the returned URL then reports.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Sends back the first 8 bytes that one client writes. */
    static String echo() throws Exception {
        // A backlog of 1 and a single accept serve exactly one client.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                byte[] bytes = new byte[8];
                new DataInputStream(socket.getInputStream()).readFully(bytes);
                socket.getOutputStream().write(bytes);
            } catch (Exception e) { }
        }).start();
        return "socket://127.0.0.1:" + server.getLocalPort();
    }

    void expect(int handle, int kind, int code) {
        // A timeout makes waitEvent return null, which fails the comparison.
        assertArrayEquals(new int[] {handle, kind, code}, engine.waitEvent(5000));
    }

    @Test
    public void opensHttpAndReadsChunksIntoMemory() throws Exception {
        int h = engine.connect(serve());
        expect(h, 7, 200);
        engine.read(h, 10, 3);
        expect(h, 1, 3);
        engine.read(h, 13, 8);
        // Only 2 of the 5 bytes remain after the first 3, so a request for 8 yields 2.
        expect(h, 1, 2);
        assertEquals("hello", new String(engine.memory, 10, 5));
        engine.read(h, 0, 8);
        // At end of stream the read reports -6.
        expect(h, 1, -6);
    }

    @Test
    public void writesMemoryAndDataObjectsThenReadsBackIntoASlot() throws Exception {
        int h = engine.connect(echo());
        expect(h, 7, 1);
        engine.memory[0] = 'a';
        engine.write(h, 0, 1);
        expect(h, 2, 1);
        ByteArraySource buffer = new ByteArraySource("xbc".getBytes());
        engine.setData(0, buffer);
        engine.writeFromData(h, 0, 1, 2);
        // Writing a slot reports 1, not the byte count; here only "bc", bytes 1 to 2 of "xbc", are
        // sent.
        expect(h, 2, 1);
        assertSame(buffer, engine.getData(0));
        engine.setData(1, new StreamSource(serve()));
        // Five more bytes, "hello", make 1+2+5 = 8, the count the echo server waits for before
        // sending back "abchello".
        engine.writeFromData(h, 1, 0, 5);
        expect(h, 2, 1);
        assertNotNull(engine.getData(1));
        engine.readToData(h, 0, 0, 3);
        expect(h, 1, 3);
        // The first 3 echoed bytes overwrite "xbc" in place, giving "abc", and the same source is
        // back in slot 0.
        assertEquals("abc", new String(buffer.data));
        assertSame(buffer, engine.getData(0));
        engine.close(h);
    }

    @Test
    public void reportsRefusedCancelledEmptyAndShortOperations() throws Exception {
        int h = engine.connect("socket://127.0.0.1:1");
        expect(h, 7, -2);
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        h = engine.connect("http://127.0.0.1:" + server.getLocalPort());
        engine.close(h);
        // Closing before the server answers leaves the connect still open, so its event carries
        // the closed handle with -13.
        Socket socket = server.accept();
        socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
        expect(h, 7, -13);
        socket.setSoTimeout(5000);
        // Reads until the engine's side closes the socket, with a 5-second limit per read.
        while (socket.getInputStream().read() >= 0) { }
        h = engine.connect(echo());
        expect(h, 7, 1);
        engine.read(h, 0, 0);
        // A zero-length read reports -5.
        expect(h, 1, -5);
        engine.setData(0, new StreamSource(serve()));
        engine.writeFromData(h, 0, 0, 6);
        // Asking for 6 bytes from a 5-byte source reports -2, yet the slot is still filled again.
        expect(h, 2, -2);
        assertNotNull(engine.getData(0));
    }

    @Test
    public void writesAFileInTwoPartsAndReadsItBack() {
        // A fresh name per run keeps appends from landing on an earlier file.
        String url = "file:///c/" + System.nanoTime();
        System.arraycopy("abcdef".getBytes(), 0, engine.memory, 0, 6);
        for (int part = 0; part < 6; part += 3) {
            // Each WRITE open appends, so the two parts make "abcdef".
            int h = engine.fileOpen(url, Connector.WRITE);
            assertEquals(3, engine.fileWrite(h, part, 3));
            engine.close(h);
        }
        int h = engine.fileOpen(url, Connector.READ);
        assertEquals(4, engine.fileRead(h, 10, 4));
        assertEquals(-6, engine.fileRead(h, 14, 4));
        assertEquals(2, engine.fileRead(h, 14, 2));
        assertEquals("abcdef", new String(engine.memory, 10, 6));
        engine.close(h);
    }

    @Test
    public void listsADirectory() {
        engine.close(engine.fileOpen("file:///e/a", Connector.WRITE));
        int h = engine.fileListStart("file:///e/");
        assertEquals("a", engine.fileListNext(h));
        assertNull(engine.fileListNext(h));
        engine.close(h);
        // A missing directory makes open or list throw, giving -2.
        assertEquals(-2, engine.fileListStart("file:///e/missing/"));
    }

    @Test
    public void stepsThroughAContactList() {
        // The PIM instance is shared across tests, so items added here stay for the rest of the
        // run.
        PIM.getInstance().addItem(PIM.CONTACT_LIST, "Ann");
        PIM.getInstance().addItem(PIM.CONTACT_LIST, "Bob");
        int h = engine.pimListOpen(PIM.CONTACT_LIST);
        assertEquals("Ann", engine.pimListNext(h));
        assertEquals("Bob", engine.pimListNext(h));
        assertNull(engine.pimListNext(h));
        engine.close(h);
    }
}
