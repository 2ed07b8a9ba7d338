/*
 * Holds two pairs of one-letter codes, TYPE_A to TYPE_B and STATUS_A to STATUS_E, and each value
 * is the letter in its own name.
 */
package kd.imsc.dmw.consts;

public class InitPlanConst {
    public static final String TYPE_A = "A";
    public static final String TYPE_B ="B";

    public static final String STATUS_A = "A";
    public static final String STATUS_B ="B";
    public static final String STATUS_C ="C";
    public static final String STATUS_D ="D";
    public static final String STATUS_E ="E";
}
