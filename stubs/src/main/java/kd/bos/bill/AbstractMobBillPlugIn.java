/* Stand-in for the host platform: the base of mobile bill plug-ins. */
package kd.bos.bill;

public class AbstractMobBillPlugIn extends AbstractBillPlugIn {
}
