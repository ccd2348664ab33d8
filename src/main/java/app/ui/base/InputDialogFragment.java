/*
 * Shows a text input dialog with OK, Cancel and a clear button, and passes the entered text to an
 * InputListener on OK. newInstance stores the name, title and message as arguments. onCreateDialog
 * lets the base build the dialog, which calls configureDialog to inflate the input view and wire
 * the buttons. It then reads the three strings back and attaches a watcher that keeps OK disabled
 * and an error shown while the field is empty. onResume refills the field from currentName, and
 * onSaveInstanceState writes the same keys for recreation.
 */
package app.ui.base;

import res.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class InputDialogFragment extends BaseDialogFragment {

	public interface InputListener {
		void onInput(String input);
	}

	/**
	 * Set in configureDialog, so it is null until the dialog has been created, and every method
	 * that uses it depends on that having happened.
	 */
	TextView inputField;
	private String currentName;
	private String title;
	private String message;
	private InputListener listener;


    private void onClearClick(View view) {
        clearInput();
    }

    /**
     * Reads the field at click time and gives its text to the listener, if there is one, before
     * dismissing.
     */
    private void onPositiveClick(DialogInterface dialog, int id) {
        if (listener != null) {
            listener.onInput(inputField.getText().toString());
        }
        dialog.dismiss();
    }

    /**
     * Cancel only cancels the dialog; the listener is not told.
     */
    private static void onNegativeClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    public static InputDialogFragment newInstance(String title, String message, String currentName ) {
		InputDialogFragment fragment = new InputDialogFragment();
		fragment.setArguments(putArgs(new Bundle(), currentName, title, message));
		// Kept across recreation, so the listener set by the caller stays with it.
		fragment.setRetainInstance(true);
		return fragment;
	}

    /**
     * The same three keys serve both the arguments and the saved state, which lets onCreateDialog
     * read from either.
     */
    private static Bundle putArgs(Bundle args, String currentName, String title, String message) {
        args.putString("EXTRA_CURRENT_NAME", currentName);
        args.putString("EXTRA_FRAG_TITLE", title);
        args.putString("EXTRA_FRAG_MESSAGE", message);
        return args;
    }

    protected void configureDialog(AlertDialog.Builder builder) {
        View inputView = inflateView(R.layout.dialog_input);
        inputField = inputView.findViewById(R.id.input_field);
        inputView.findViewById(R.id.clear_button).setOnClickListener(this::onClearClick);

        builder.setView(inputView);
        builder.setPositiveButton(R.string.ok, this::onPositiveClick)
                .setNegativeButton(R.string.cancel, InputDialogFragment::onNegativeClick);

        // If the caller set no listener, the hosting activity is used, so it must implement
        // InputListener or this cast throws ClassCastException.
        if (listener == null) {
			setListener((InputListener) getActivity());
        }
    }

    String errorMessage;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Saved state wins over the arguments, so a recreated dialog gets the last edit held in
        // currentName rather than the starting name.
        if(savedInstanceState != null) {
            currentName = savedInstanceState.getString("EXTRA_CURRENT_NAME");
            title = savedInstanceState.getString("EXTRA_FRAG_TITLE");
            message = savedInstanceState.getString("EXTRA_FRAG_MESSAGE");
        } else {
            currentName = getArguments().getString("EXTRA_CURRENT_NAME");
            title = getArguments().getString("EXTRA_FRAG_TITLE");
            message = getArguments().getString("EXTRA_FRAG_MESSAGE");
        }
        dialog.setTitle(title);
        AlertDialog _dialog = (AlertDialog) dialog;
        Button positiveButton;
        _dialog.setMessage(this.message);
        if (this.inputField.getText().toString().equals("")){
            positiveButton = _dialog.getButton(Dialog.BUTTON_POSITIVE);
            if (positiveButton != null) {  // Check null
                positiveButton.setEnabled(false);
            }
        }

        this.inputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the user's edits, so a resume or a recreation puts them back.
                currentName = s.toString();

                // An empty field disables OK and shows errorMessage. When no error text is
                // configured, errorMessage is null and no error text appears.
                if(inputField.getText().toString().isEmpty()){
                    ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                    inputField.setError(InputDialogFragment.this.errorMessage);
                } else {
                    ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The third entry of input_dialog_texts is the error text; with fewer than three entries
        // errorMessage stays null. Reading it after the watcher is attached works because the
        // watcher only reads the field when the text changes.
        String[] array = getResources().getStringArray(R.array.input_dialog_texts);

        if(array.length > 2){
            this.errorMessage = array[2].toString();
        }

        return dialog;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Setting the text on every resume fires the watcher, which updates the OK button. The
		// watcher keeps currentName at the latest edit, so the user's input stays.
		inputField.setText(currentName);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // currentName holds the user's latest edit.
        putArgs(outState,currentName, title, message);
        super.onSaveInstanceState(outState);
    }

    public void clearInput() {
        // The watcher sees the empty text and disables OK.
        inputField.setText("");
    }

    public void setListener(InputListener listener) {
        // Takes effect over the activity fallback only when it is set before the dialog is
        // created.
        this.listener = listener;
    }

}
