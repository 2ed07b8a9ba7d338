// Stand-in for the platform's server-side page configuration, written for this project's callers; not the platform itself.
package kd.bos.mvc;

import kd.bos.form.FormShowParameter;
import standin.FormService;

/**
 * A page configured here is opened on the server by the form service's "loadData" action (standin.FormService).
 */
public class FormConfigFactory {

    public static void createConfig(FormShowParameter parameter) {
        FormService.configure(parameter);
    }
}
