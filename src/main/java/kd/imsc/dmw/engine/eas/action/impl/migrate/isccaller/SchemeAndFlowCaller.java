/*
 * Runs the given scheme callers in list order and returns one status per caller. Once a caller
 * returns anything but "C", no later caller is run: each one's row is set to "A" with an empty
 * log, and "A" is added to the result. The list therefore always matches the callers in length and
 * order.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SchemeAndFlowCaller implements Callable<List<String>> {

    private List<AbstractIscScheme> schemeCallers;
    public SchemeAndFlowCaller(List<AbstractIscScheme> schemeCallers) {
        this.schemeCallers = schemeCallers;
    }
    @Override
    public List<String> call() throws Exception {
        List<String> list = new ArrayList<>(8);
        boolean isDoSuccess = true;
        for (AbstractIscScheme schemeCaller : this.schemeCallers) {
            if (isDoSuccess) {
                String result = schemeCaller.doExecute();
                list.add(result);
                // Partial success "E" also counts as not done and stops the chain.
                if (!"C".equals(result)) {
                    isDoSuccess = false;
                }
            } else {
                // 前序方案未成功，后续方案不再执行
                schemeCaller.updateExecutionStatus("A", "");
                list.add("A");
            }

        }
        return list;
    }
}
