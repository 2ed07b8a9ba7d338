// Stand-in for the platform's open style of a form, written for this project's callers; not the platform itself.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType = ShowType.Default;
    private StyleCss inlineStyleCss;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    /** The container (e.g. a tab control) the form opens in. */
    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
