// Stand-in for the platform's filter compare operators, written for this project's callers; not the platform itself.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
}
