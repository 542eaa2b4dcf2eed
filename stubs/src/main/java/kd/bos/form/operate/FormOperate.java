/* Stand-in for the host platform: an operation of a form, of a type (save, submit, ...: its key). */
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey) {
        super(operateKey);
    }

    public String getType() {
        return getOperateKey();
    }
}
