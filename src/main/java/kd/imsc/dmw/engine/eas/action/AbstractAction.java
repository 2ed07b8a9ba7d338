/*
 * Runs subclass work through exec, which returns early when isSkipAction is true and otherwise
 * wraps doExec in a trace span.
 */
package kd.imsc.dmw.engine.eas.action;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * @Description action的基类定义，统一链路追踪使用
 **/
public abstract class AbstractAction {

    /**
     * 默认不跳过执行
     *
     * @return
     */
    protected boolean isSkipAction() {
        return false;
    }

    /**
     * 执行action，并记录链路追踪
     */
    public void exec() {
        if (this.isSkipAction()) {
            return;
        }
        // The span is named per runtime class and is closed even if doExec throws.
        try (TraceSpan ignored = Tracer.create("DataMigrate-" + this.getClass(), "exec()")) {
            doExec();
        }
    }

    /**
     * 子类重写执行实现
     */
    public abstract void doExec();
}
