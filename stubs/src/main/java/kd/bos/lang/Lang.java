/* Stand-in for the host platform: the languages of users. */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /** The language of the current user. */
    public static Lang get() {
        // Always zh_CN in this stub, unlike the platform, which gives the current user's language.
        return zh_CN;
    }
}
