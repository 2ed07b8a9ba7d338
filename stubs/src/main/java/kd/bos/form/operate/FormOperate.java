// Stand-in for the platform's operation run from a form or list, written for this project's callers; not the platform itself.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
