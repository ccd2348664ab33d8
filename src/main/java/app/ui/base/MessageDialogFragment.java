/*
 * Shows an alert dialog with an optional title, an optional message and up to two buttons, and
 * reports clicks and stops through serializable callbacks. Each factory packs its values into the
 * arguments bundle through buildArguments. onCreateDialog unpacks them into fields, preferring
 * saved state, and configureDialog builds the dialog from those fields. onSaveInstanceState writes
 * the same fields back under the same keys, so a recreated fragment shows what it showed before. A
 * dialog with a positive button is built non-cancelable, and a cancel on it is reported as a
 * negative click.
 */
package app.ui.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import res.R;

import java.io.Serializable;

public class MessageDialogFragment extends BaseDialogFragment
{
    /**
     * Stored in the bundle with putSerializable, hence Serializable; any state an implementation
     * holds must be serializable too.
     */
    public interface StopCallback extends Serializable
    {
        void onDialogStopped();
    }

    /**
     * Receives the button clicks. It is Serializable so it can travel in the arguments and in the
     * saved state.
     */
    public interface ButtonListener extends Serializable
    {
        void onPositiveClick();
        void onNegativeClick();
    }

    private String title;
    private String message;
    /**
     * Null means there is no positive button, and it also makes the dialog cancelable.
     */
    private Integer positiveButtonTextId;
    private Integer negativeButtonTextId;
    private ButtonListener listener;
    private StopCallback stopCallback;

    /**
     * No buttons and no callbacks, so the dialog is cancelable and reports nothing.
     */
    public static MessageDialogFragment newInstance(String title, String message)
    {
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(buildArguments(new Bundle(), title, message, null, null, null, null));
        return fragment;
    }

    public static MessageDialogFragment newInstanceWithStopCallback(
        String title, String message, StopCallback stopCallback)
    {
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(
            buildArguments(new Bundle(), title, message, null, null, null, stopCallback));
        return fragment;
    }

    /**
     * One OK button and no listener, so the click only closes the dialog, which is not cancelable.
     */
    public static MessageDialogFragment newInstanceWithPositiveButton(
        String title, String message)
    {
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(
            buildArguments(new Bundle(), title, message, R.string.ok, null, null, null));
        return fragment;
    }

    /**
     * OK button only. The listener gets onPositiveClick for the button, and onNegativeClick if the
     * dialog is cancelled.
     */
    public static MessageDialogFragment newInstanceWithListener(
        String title, String message, ButtonListener listener)
    {
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(
            buildArguments(
                new Bundle(), title, message, R.string.ok, null, listener, null));
        return fragment;
    }

    /**
     * Both ids are plain ints, so both are boxed to non-null values and both buttons are shown.
     */
    public static MessageDialogFragment newInstanceWithButtonIds(
        String title,
        String message,
        int positiveButtonTextId,
        int negativeButtonTextId,
        ButtonListener listener)
    {
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(
            buildArguments(
                new Bundle(),
                title,
                message,
                positiveButtonTextId,
                negativeButtonTextId,
                listener,
                null));
        return fragment;
    }

    /**
     * The dialog and which arguments are ignored. With a null listener the click does nothing
     * beyond the dialog closing.
     */
    private void onPositiveClicked(DialogInterface dialog, int which)
    {
        if (listener != null)
        {
            listener.onPositiveClick();
        }
    }

    private void onNegativeClicked(DialogInterface dialog, int which)
    {
        if (listener != null)
        {
            listener.onNegativeClick();
        }
    }

    /**
     * Writes only non-null values, so a missing key reads back as null later. It serves both the
     * initial arguments and the saved state, which keeps the key names in one place, and it
     * returns the same bundle it was given.
     */
    private static Bundle buildArguments(
        Bundle args,
        String title,
        String message,
        Integer positiveButtonTextId,
        Integer negativeButtonTextId,
        ButtonListener listener,
        StopCallback stopCallback)
    {
        if (title != null)
        {
            args.putString("EXTRA_TITLE_TEXT", title);
        }
        if (message != null)
        {
            args.putString("EXTRA_MSG_TEXT", message);
        }
        if (positiveButtonTextId != null)
        {
            args.putInt("EXTRA_GOT_IT_BTN_TEXT_ID", positiveButtonTextId);
        }
        if (negativeButtonTextId != null)
        {
            args.putInt("EXTRA_BTN_NEGATIVE_TEXT_ID", negativeButtonTextId);
        }
        if (listener != null)
        {
            args.putSerializable("EXTRA_LISTENER", listener);
        }
        if (stopCallback != null)
        {
            args.putSerializable("EXTRA_ON_STOP_CALLBACK", stopCallback);
        }
        return args;
    }

    @Override
    protected void configureDialog(AlertDialog.Builder builder)
    {
        if (title != null)
        {
            builder.setTitle(title);
        }
        if (message != null)
        {
            builder.setMessage(message);
        }
        // Buttons make the dialog non-cancelable so the user has to choose. A buttonless dialog
        // stays cancelable because the user has no other way to close it.
        builder.setCancelable(positiveButtonTextId == null);
        if (positiveButtonTextId != null)
        {
            builder.setPositiveButton(positiveButtonTextId,
                (DialogInterface dialog, int id) -> {
                    onPositiveClicked(dialog, id);
                });
        }
        if (negativeButtonTextId != null)
        {
            builder.setNegativeButton(negativeButtonTextId,
                (DialogInterface dialog, int id) -> {
                    onNegativeClicked(dialog, id);
                });
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // A cancel on a dialog with buttons reaches the listener as a refusal. Buttonless dialogs
        // report nothing here.
        if (positiveButtonTextId != null && listener != null)
        {
            listener.onNegativeClick();
        }

        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Saved state wins over the arguments. After recreation it holds the fields from
        // onSaveInstanceState, including any default positive id chosen below.
        Bundle source = (savedInstanceState != null) ? savedInstanceState : getArguments();
        if (source != null)
        {
            if (source.containsKey("EXTRA_TITLE_TEXT"))
            {
                title = source.getString("EXTRA_TITLE_TEXT");
            }
            // getString with a null default leaves message null when the key is absent, which has
            // the same effect as the containsKey checks around it.
            message = source.getString("EXTRA_MSG_TEXT", null);
            if (source.containsKey("EXTRA_GOT_IT_BTN_TEXT_ID"))
            {
                positiveButtonTextId = source.getInt("EXTRA_GOT_IT_BTN_TEXT_ID");
            }
            else if (source.containsKey("EXTRA_BTN_NEGATIVE_TEXT_ID"))
            {
                // A negative button always comes with a default positive one.
                positiveButtonTextId = R.string.got_it;
            }
            if (source.containsKey("EXTRA_BTN_NEGATIVE_TEXT_ID"))
            {
                negativeButtonTextId = source.getInt("EXTRA_BTN_NEGATIVE_TEXT_ID");
            }
            if (source.containsKey("EXTRA_LISTENER"))
            {
                listener = (ButtonListener) source.getSerializable("EXTRA_LISTENER");
            }
            if (source.containsKey("EXTRA_ON_STOP_CALLBACK"))
            {
                stopCallback = (StopCallback) source.getSerializable("EXTRA_ON_STOP_CALLBACK");
            }
        }
        // The fields are filled before this call, so they are in place when the dialog is built.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the current fields, not the original arguments, under the same keys that
        // onCreateDialog reads.
        buildArguments(
            outState,
            title,
            message,
            positiveButtonTextId,
            negativeButtonTextId,
            listener,
            stopCallback);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        // Runs on every stop of the fragment, not only when the dialog closes, and before
        // super.onStop.
        if (stopCallback != null)
        {
            stopCallback.onDialogStopped();
        }
        super.onStop();
    }
}
