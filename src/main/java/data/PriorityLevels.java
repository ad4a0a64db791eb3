/*
 * Holds three priority level names in fixed order.
 */
package data;

public final class PriorityLevels {
    /**
     * Index 0 is "Low", 2 is "High".
     */
    public static final String[] levels = { "Low", "Normal", "High" };
}
