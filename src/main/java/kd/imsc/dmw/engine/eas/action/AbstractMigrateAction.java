package kd.imsc.dmw.engine.eas.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;

/**
 * @Description migrate基类，之后扩展复用
 **/
public abstract class AbstractMigrateAction extends AbstractAction {
    /**
     * 日志
     */
    public static final Log log = LogFactory.getLog(AbstractMigrateAction.class);

    /**
     * 进度对象
     */
    private ActionProgress progress;

    /**
     * 迁移上下文
     */
    private MigrateContext executeContext;

    @Override
    protected boolean isSkipAction() {
        return false;
    }

    @Override
    public void exec() {
        // A failure is passed to handleException, logged, reported as "errorMessage" through the
        // context's progress controller, then rethrown unchanged. The execute context must be set
        // before exec, because this branch reads it.
        try {
            super.exec();
        } catch (Exception e) {
            handleException(e);
            log.error("迁移执行出错", e);
            this.executeContext.getProgressController().feedbackCustData("errorMessage", e.getMessage());
            throw e;
        }
    }

    /**
     * 处理迁移异常方法
     *
     * @param e e
     */
    protected void handleException(Exception e) {
        // for subclass
    }

    /*getter and setter 方法*/
    public ActionProgress getProgress() {
        return progress;
    }

    public void setProgress(ActionProgress progress) {
        this.progress = progress;
    }

    public MigrateContext getExecuteContext() {
        return executeContext;
    }

    public void setExecuteContext(MigrateContext executeContext) {
        this.executeContext = executeContext;
    }
}
