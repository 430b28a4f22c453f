/* Stand-in for the device's PIM database: no package serves javax.microedition.pim. */
package javax.microedition.pim;

public interface PIMList {
}
