/* Stand-in for the host platform: the search box of a mobile list. */
package kd.bos.list;

import kd.bos.form.control.Control;

/**
 * Setting the text calls click on each text-change listener with the new text, and clearListeners
 * also drops these listeners.
 */
public class MobileSearch extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        kd.bos.form.control.events.MobileSearchTextChangeEvent e = new kd.bos.form.control.events.MobileSearchTextChangeEvent(this, text);
        fire(textListeners, l -> l.click(e));
    }

    private final java.util.List<kd.bos.form.control.events.MobileSearchTextChangeListener> textListeners = new java.util.ArrayList<>();

    public void addMobileSearchTextChangeListener(kd.bos.form.control.events.MobileSearchTextChangeListener listener) {
        textListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        textListeners.clear();
    }
}
