/*
 * Base for dialog fragments built on an AlertDialog. onCreateDialog makes the builder, lets the
 * subclass fill it through configureDialog and then creates the dialog. onResume applies
 * DialogStyle once the dialog exists.
 */
package app.ui.base;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import dialogs.DialogStyle;

public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Inflates with no parent, for layouts that subclasses hand to the builder's setView. It needs
     * the fragment to be attached to an activity.
     */
    protected View inflateView(int id) {
        return getActivity().getLayoutInflater().inflate(id, null, false);
    }


    protected abstract void configureDialog(AlertDialog.Builder builder);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        configureDialog(builder);

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() instanceof AlertDialog) {
            AlertDialog dialog = (AlertDialog) getDialog();
            DialogStyle.apply(dialog);
        }
    }

}
