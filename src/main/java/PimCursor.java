import java.util.Enumeration;

import javax.microedition.pim.PIMList;

/** In-progress PIM list enumeration. */
final class PimCursor {
    /**
     * A plain holder with no logic; callers set and read fields directly.
     */
    PIMList list;
    Enumeration items;
}
