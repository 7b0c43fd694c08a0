/*
 * The type is boxed, so implementations receive an Integer object.
 */
package listener;

/**
 * Told of the item picked in an options dialog: the item, its position, and the dialog's type.
 */
public interface OptionSelectedListener {
    void onOptionSelected(Object item, int position, Integer type);
}
