/** Example: fetches a URL through the engine and prints each event and the bytes read. */
final class IoExample {
    public static void main(String[] args) {
        IoEngine engine = new IoEngine(1024, 0);
        int handle = engine.connect(args[0]);
        for (int[] event; (event = engine.waitEvent(10000)) != null; ) {
            System.out.println("event " + event[0] + " kind " + event[1] + " code " + event[2]);
            // A negative code ends the loop, such as -6 after the last byte.
            if (event[2] < 0) break;
            // Kind 1 is a read; its code is the byte count.
            if (event[1] == 1) System.out.println(new String(engine.memory, 0, event[2]));
            engine.read(handle, 0, engine.memory.length);
        }
        engine.close(handle);
    }
}
