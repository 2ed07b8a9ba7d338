// Stand-in internal: the platform's form service of app "bos" (standin.Services); not the platform itself.
package standin;

/**
 * A form belongs to the app its metadata names ("app"), else to the app of its key's prefix (dmw_impscheme: dmw).
 */
public class FormService {

    public String getAppId(String formId) {
        String app = Meta.json(formId).getString("app");
        return app != null ? app : formId.split("_")[0];
    }
}
