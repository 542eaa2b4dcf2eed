/* Stand-in for the host platform: the languages of users. */
package kd.bos.lang;

public enum Lang {
    zh_CN
}
