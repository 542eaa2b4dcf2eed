/* Stand-in for the host platform: a mobile list to show. */
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
