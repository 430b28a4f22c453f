/* Stand-in for the device's PIM database: its lists are kept in memory. */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public final class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final PIM instance = new PIM();
    private final Vector[] lists = {new Vector(), new Vector(), new Vector()};

    public static PIM getInstance() {
        return instance;
    }

    public PIMList openPIMList(int type, int mode) {
        final Vector items = lists[type - 1];
        return new PIMList() {
            public Enumeration items() {
                return items.elements();
            }

            // Empty here; real lists throw after close.
            public void close() { }
        };
    }

    /** Adds an item to a list, as the device's own applications do. */
    public void addItem(int type, Object item) {
        lists[type - 1].addElement(item);
    }
}
