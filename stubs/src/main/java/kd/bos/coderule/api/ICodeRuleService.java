// Stand-in for the platform's coding rule service interface, written for this project's callers; not the platform itself.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    String getNumber(String entity, DynamicObject data, String orgId);
}
