/*
 * Validates an imported scheme package before it is used: item1 is the parsed scheme JSON and
 * item2 maps file names to file bytes. Each failure throws DmwImptException with code 2001. The
 * checks run in order: the input is present, the scheme JSON is non-empty, a "t" section is
 * present, the template's MD5 matches, the "b" section lists targets, and each target form id
 * resolves through TemplateMappingHelper. Because the order is fixed, later steps can rely on the
 * sections that earlier steps have already checked.
 */
package kd.imsc.dmw.helper.checker;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.TemplateMappingHelper;
import kd.imsc.dmw.utils.ImptFileUtils;

public class SchemeImportChecker implements IDataChecker<Tuple<JSONObject, Map<String, byte[]>>> {

    @Override
    public void dataCheck(Tuple<JSONObject, Map<String, byte[]>> checkParams) throws DmwImptException {
        if (checkParams == null) {
            throw new DmwImptException(ResManager.loadKDString("数据检查器入参异常，请联系开发人员排查。",
                "SchemeImportChecker_0", "imsc-dmw-platform", new Object[] {}),
                2001);
        }
        JSONObject schemeObj = checkParams.item1;
        // 未解析到方案信息
        if (schemeObj == null || schemeObj.isEmpty()) {
            throw new DmwImptException(
                ResManager.loadKDString("方案附件解析失敗，未解析到任何方案信息或者d.sch被修改。",
                    "SchemeImportChecker_1", "imsc-dmw-platform", new Object[] {}),
                2001);
        }
        // The "t" section stores the template file name under "t_n". It stores that file's MD5
        // under a key equal to the file name, so the name is read first and then used as the
        // lookup key.
        JSONObject temObj = schemeObj.getJSONObject("t");
        // 方案信息或者d.sch被修改。
        if (temObj == null || temObj.isEmpty()) {
            throw new DmwImptException(ResManager.loadKDString("方案信息或者d.sch被修改。", "SchemeImportChecker_2",
                "imsc-dmw-platform", new Object[] {}), 2001);
        }
        // 模板文件MD5校验
        Map<String, byte[]> byteMap = checkParams.item2;
        // 方案中关联的文件名
        String tName = temObj.getString("t_n");
        // 导出方案时的模板MD5
        String md5 = temObj.getString(tName);
        // 现在传入模板文件MD5
        String tmd5 = ImptFileUtils.getInputMd5(byteMap.get(tName));

        // The MD5 recorded at export is compared with one computed from the bytes supplied now.
        // Any change to the template file makes the two differ.
        if (!md5.equals(tmd5)) {
            throw new DmwImptException(
                ResManager.loadKDString("方案信息被修改或者方案模板附件被修改。", "SchemeImportChecker_3",
                    "imsc-dmw-platform", new Object[] {}),
                2001);
        }

        JSONObject backData = schemeObj.getJSONObject("b");
        JSONArray target = backData.getJSONArray("target");
        if (target == null || target.isEmpty()) {
            throw new DmwImptException(ResManager.loadKDString("方案信息无任何目标业务对象。",
                "SchemeImportChecker_4", "imsc-dmw-platform", new Object[] {}),
                2001);
        }

        // The loop stops at the first target form id that TemplateMappingHelper cannot resolve,
        // and it puts that id into the error message through %1$s.
        for (int i = 0; i < target.size(); i++) {
            String tFormId = target.getString(i);
            DynamicObject tDyObj = TemplateMappingHelper.getImportTargetDyByFormId(tFormId);
            if (tDyObj == null) {
                throw new DmwImptException(String.format(
                    ResManager.loadKDString("方案信息中存在不支持[%1$s]的目标业务对象。", "SchemeImportChecker_5",
                        "imsc-dmw-platform", new Object[] {}),
                    tFormId), 2001);
            }
        }
    }

}
