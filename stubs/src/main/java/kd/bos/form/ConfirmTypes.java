/* Stand-in for the host platform: the kinds of confirm. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
