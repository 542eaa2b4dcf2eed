/* Stand-in for the host platform: a text in the user's language; the stand-in has one. */
package kd.bos.dataentity.entity;

public class LocaleString {
    private String localeValue;

    public LocaleString() {
    }

    /** The text (a string, or another locale string's text) in this language; the stand-in keeps one language. */
    public LocaleString(String lang, Object text) {
        this(text == null ? null : text.toString());
    }

    public LocaleString(String text) {
        this.localeValue = text;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
