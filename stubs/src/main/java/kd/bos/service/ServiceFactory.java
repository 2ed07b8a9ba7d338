// Stand-in for the platform's local service factory, written for this project's callers; not the platform itself.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * The coding rule service hands on to the stand-in's one rule (CodeRuleServiceHelper).
 */
public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return (T) (ICodeRuleService) CodeRuleServiceHelper::getNumber;
        }
        throw new IllegalArgumentException("No service " + type.getName());
    }
}
