// Stand-in for the platform's import permission parameter, written for this project's callers; not the platform itself.
package kd.bos.form.dto;

import kd.bos.entity.operate.result.OperationResult;

/**
 * What an import asks permission for: the app, the entity and the permission item, with the result that takes the
 * refusal.
 */
public class ImportPermissionParam {

    private String bizAppId;
    private String currentEntityId;
    private String permissionItemId;
    private OperationResult result;

    public String getBizAppId() {
        return bizAppId;
    }

    public String getCurrentEntityId() {
        return currentEntityId;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public OperationResult getResult() {
        return result;
    }

    public static class Buidler {

        private final ImportPermissionParam param = new ImportPermissionParam();

        public Buidler setBizAppId(String bizAppId) {
            param.bizAppId = bizAppId;
            return this;
        }

        /** The stand-in checks no org-level rights. */
        public Buidler setMainOrgIds(Object mainOrgIds) {
            return this;
        }

        /** The stand-in checks the rights on the current entity. */
        public Buidler setRealEntityId(String realEntityId) {
            return this;
        }

        public Buidler setCurrentEntityId(String currentEntityId) {
            param.currentEntityId = currentEntityId;
            return this;
        }

        /** The name is only for the message. */
        public Buidler setOperateName(String operateName) {
            return this;
        }

        public Buidler setPermissionItemId(String permissionItemId) {
            param.permissionItemId = permissionItemId;
            return this;
        }

        public Buidler setResult(OperationResult result) {
            param.result = result;
            return this;
        }

        public ImportPermissionParam build() {
            return param;
        }
    }
}
