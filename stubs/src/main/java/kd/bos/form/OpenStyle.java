/* Stand-in for the host platform: how a form opens. */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /**
     * This stub drops the size, unlike the host platform, which opens the form at it.
     */
    public void setInlineStyleCss(StyleCss css) {
    }
}
