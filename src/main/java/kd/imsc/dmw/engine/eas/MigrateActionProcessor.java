/*
 * Surrounds the action run with progress messages. doProcess reports 0 with a start text through
 * the context's progress controller, runs the actions in order, and then reports 100 with an end
 * text.
 */
package kd.imsc.dmw.engine.eas;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.action.AbstractAction;
import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;

public class MigrateActionProcessor extends AbstractActionProcessor {

    public MigrateActionProcessor(List<? extends AbstractAction> abstractActions, MigrateContext context) {
        super(abstractActions, context);
    }

    @Override
    public void doProcess() {
        // The context must already hold a progress controller, which each factory builder sets.
        // The text is loaded by key through ResManager.
        getContext().getProgressController().feedbackProgress(0, ResManager.loadKDString("执行进度开始", "MigrateActionProcessor_0", "imsc-dmw-platform", new Object[0]));
        super.doProcess();
        // The 100 report is reached only if no action throws.
        getContext().getProgressController().feedbackProgress(100 , ResManager.loadKDString("执行进度结束", "MigrateActionProcessor_1", "imsc-dmw-platform", new Object[0]));
    }

    public static MigrateActionProcessor build(List<AbstractMigrateAction> actions, MigrateContext context) {
        return new MigrateActionProcessor(actions, context);
    }
}
