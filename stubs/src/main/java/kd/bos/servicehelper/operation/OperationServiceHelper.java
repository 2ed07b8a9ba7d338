// Stand-in for the platform's operation service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper.operation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Meta;
import standin.OpInfo;
import standin.Orm;

/**
 * Runs an operation the entity's metadata declares: save, submit and audit store the objects, delete
 * removes them, other types do nothing. Operation plug-ins and validators are not run by this stand-in yet,
 * so an operation that declares plug-ins is refused.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject operations = Meta.json(entity).getJSONObject("operations");
        JSONObject op = operations == null ? null : operations.getJSONObject(operationKey);
        if (op == null) {
            result.setSuccess(false);
            result.getAllErrorOrValidateInfo().add(new OpInfo(String.format("%s has no operation %s.", entity, operationKey)));
            return result;
        }
        JSONArray plugins = op.getJSONArray("plugins");
        if (plugins != null && !plugins.isEmpty()) {
            throw new UnsupportedOperationException("The stand-in does not run operation plug-ins yet: " + entity + "." + operationKey);
        }
        String type = op.getString("type");
        if ("save".equals(type) || "submit".equals(type) || "audit".equals(type)) {
            Orm.save(dataEntities);
        } else if ("delete".equals(type)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject o : dataEntities) {
                ids.add(o.getPkValue());
            }
            Orm.delete(entity, ids);
        }
        return result;
    }
}
