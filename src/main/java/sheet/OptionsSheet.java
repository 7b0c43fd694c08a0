/*
 * Builds a single-choice AlertDialog from the options list; subclasses set options and
 * checkedOption before it is shown and receive the pick in onOptionPicked.
 */
package sheet;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Collections;
import java.util.List;

/**
 * A dialog listing options as text, with the checked one marked; a tap picks an option and closes
 * the dialog.
 */
public abstract class OptionsSheet extends AppCompatDialogFragment {

    protected List<?> options = Collections.emptyList();
    /** The index of the marked option, or -1 for none. */
    protected int checkedOption = -1;

    protected abstract void onOptionPicked(int position);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] labels = new CharSequence[options.size()];
        for (int i = 0; i < labels.length; i++) {
            // String.valueOf prints each item: a Chapter by its title, the Double 1.0 as "1.0",
            // null as "null".
            labels[i] = String.valueOf(options.get(i));
        }
        return new AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(labels, checkedOption, (dialog, which) -> {
                    // The subclass is told before dismiss, while the fragment is still attached.
                    onOptionPicked(which);
                    dismiss();
                })
                .create();
    }
}
