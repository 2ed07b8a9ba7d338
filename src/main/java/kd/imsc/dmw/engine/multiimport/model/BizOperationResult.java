/*
 * Operation result whose payload is any Object; its state comes from AbstractResult, and toString
 * prefixes the parent's text with "OperationResult".
 */
package kd.imsc.dmw.engine.multiimport.model;

public class BizOperationResult extends AbstractResult<Object> {
    public BizOperationResult(boolean success) {
        super(success);
    }

    public BizOperationResult(boolean success, Object data) {
        super(success, data);
    }

    public BizOperationResult(int errorCode, String errorDesc) {
        super(errorCode, errorDesc);
    }

    @Override
    public String toString() {
        return String.format("%s%s", "OperationResult", super.toString());
    }
}
