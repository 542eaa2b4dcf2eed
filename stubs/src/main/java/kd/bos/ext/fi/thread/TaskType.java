/* Stand-in for the host platform: the kinds of task of the thread service. */
package kd.bos.ext.fi.thread;

public enum TaskType {
    FA_DEPRE_EDIT
}
