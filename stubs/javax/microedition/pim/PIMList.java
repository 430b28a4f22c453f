/* Stand-in for the device's PIM database: no package serves javax.microedition.pim. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items();

    void close();
}
