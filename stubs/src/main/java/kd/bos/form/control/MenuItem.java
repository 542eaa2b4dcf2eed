/* Stand-in for the host platform: an item of a menu. */
package kd.bos.form.control;

public class MenuItem extends Control {
}
