/*
 * Runs a list of actions in order against one shared migration context. Subclasses add steps
 * around the loop.
 */
package kd.imsc.dmw.engine.eas;

import java.util.ArrayList;
import java.util.List;

import kd.imsc.dmw.engine.eas.action.AbstractAction;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;

public abstract class AbstractActionProcessor {


    /**
     * The constructor copies the caller's actions into this list, so later changes to the caller's
     * list do not change what runs.
     */
    private List<AbstractAction> actions = new ArrayList<>(16);

    private MigrateContext context;

    public AbstractActionProcessor(List<? extends AbstractAction> actions, MigrateContext context) {
        this.actions.addAll(actions);
        this.context = context;

    }

    public void doProcess() {
        // An exception from exec ends the loop and skips every remaining action.
        for (AbstractAction abstractAction : actions) {
            abstractAction.exec();
        }
    }

    public MigrateContext getContext() {
        return context;
    }

    public void setContext(MigrateContext context) {
        this.context = context;
    }
}
