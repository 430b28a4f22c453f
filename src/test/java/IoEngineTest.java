import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class IoEngineTest {
    final IoEngine engine = new IoEngine(64, 2);

    /** Serves "hello", late under /slow. */
    static String serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    if (exchange.getRequestURI().getPath().length() > 1) Thread.sleep(500);
                    exchange.sendResponseHeaders(200, 5);
                    exchange.getResponseBody().write("hello".getBytes());
                    exchange.close();
                } catch (Exception e) { }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Echoes what one client writes. */
    static String echo() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    Socket socket = server.accept();
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    for (int b = in.read(); b >= 0; b = in.read()) out.write(b);
                } catch (Exception e) { }
            }
        }.start();
        return "socket://127.0.0.1:" + server.getLocalPort();
    }

    void expect(int handle, int kind, int code) {
        assertArrayEquals(new int[] {handle, kind, code}, engine.waitEvent(5000));
    }

    @Test
    public void opensHttpAndReadsChunksIntoMemory() throws Exception {
        int h = engine.connect(serve());
        expect(h, 7, 200);
        engine.read(h, 10, 3);
        expect(h, 1, 3);
        engine.read(h, 13, 8);
        expect(h, 1, 2);
        assertEquals("hello", new String(engine.memory, 10, 5));
        engine.read(h, 0, 8);
        expect(h, 1, -6);
        engine.close(h);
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
        expect(h, 2, 1);
        assertSame(buffer, engine.getData(0));
        engine.setData(1, new StreamSource(serve()));
        engine.writeFromData(h, 1, 0, 5);
        expect(h, 2, 1);
        assertNotNull(engine.getData(1));
        byte[] back = new byte[8];
        engine.setData(0, new ByteArraySource(back));
        for (int got = 0; got < 8; ) {
            engine.readToData(h, 0, got, 8 - got);
            int[] event = engine.waitEvent(5000);
            assertSame(back, ((ByteArraySource) engine.getData(0)).data);
            got += event[2];
        }
        assertEquals("abchello", new String(back));
        engine.close(h);
    }

    @Test
    public void reportsRefusedCancelledEmptyAndShortOperations() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        int h = engine.connect("socket://127.0.0.1:" + closed.getLocalPort());
        expect(h, 7, -2);
        h = engine.connect(serve() + "slow");
        engine.close(h);
        expect(h, 7, -13);
        h = engine.connect(echo());
        expect(h, 7, 1);
        engine.read(h, 0, 0);
        expect(h, 1, -5);
        engine.setData(0, new StreamSource(serve()));
        engine.writeFromData(h, 0, 0, 6);
        expect(h, 2, -2);
        assertNotNull(engine.getData(0));
        engine.close(h);
    }
}
