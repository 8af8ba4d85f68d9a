/*
 * Lets the shown screen take a back press; true means it was handled.
 */
package llc.mis.progres;

public interface OnBackPressedListener {

    boolean OnBackPressedEvent();
}
