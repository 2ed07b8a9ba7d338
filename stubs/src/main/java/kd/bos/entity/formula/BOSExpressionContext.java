// Stand-in for the platform's formula expression context, written for this project's callers; not the platform itself.
package kd.bos.entity.formula;

public class BOSExpressionContext {

    public BOSExpressionContext(Object rowDataModel) {
    }
}
