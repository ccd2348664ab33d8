package de.eq3.ble.key.android.ui.settings;

import res.R;

import app.ui.base.BaseDialogFragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog.Builder;

import de.eq3.ble.key.android.view.StyledNumberPicker;

/**
 * Dialog to select the number of lock turns
 */
public class LockTurnsDialog extends BaseDialogFragment {

	private LockTurnsListener listener;

	/**
	 * The preselected count. It is also the baseline for deciding whether the user changed
	 * anything.
	 */
	private int lockTurns;

	StyledNumberPicker lockTurnsPicker;
	TextView hintText;

	/**
	 * LockTurnsListener listener
	 */
	interface LockTurnsListener {

		/**
		 * Called when the user has selected a lock turns
		 *
		 * @param lockTurns lock turns
		 */
		void onLockTurnsSelected(int lockTurns);

	}

	/**
	 * Creates a new instance of the LockTurnsDialog
	 *
	 * @param lockTurns the number of lock turns to preselect
	 * @return instance of <code>LockTurnsDialog</code>
	 */
	public static LockTurnsDialog withLockTurns(int lockTurns) {
		LockTurnsDialog newFragment = new LockTurnsDialog();
		newFragment.lockTurns = lockTurns;
		return newFragment;
	}

	/* (non-Javadoc)
	 * @see app.ui.base.BaseDialogFragment#configureDialog(androidx.appcompat.app.AlertDialog.Builder)
	 */
	@Override
	protected void configureDialog(Builder builder) {
		View view = this.inflateView(R.layout.dialog_lock_turns);
		lockTurnsPicker = (StyledNumberPicker) view.findViewById(R.id.lock_turns_picker);
		hintText = (TextView) view.findViewById(R.id.lock_turns_hint);

		builder.setView(view);
		builder.setCancelable(false);
		builder.setTitle(R.string.lock_turns_title);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (LockTurnsDialog.this.listener != null) {
					int newLockTurns = lockTurnsPicker.getValue();
					// The listener is called only on a change. For example, preselecting 2 and
					// confirming at 2 reports nothing.
					if (LockTurnsDialog.this.lockTurns != newLockTurns) {
						LockTurnsDialog.this.listener.onLockTurnsSelected(newLockTurns);
					}
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		// setup the number picker
		lockTurnsPicker.setMinValue(1);
		lockTurnsPicker.setMaxValue(4);
		// The range is set before the value, so the preselection is placed within 1 to 4.
		lockTurnsPicker.setValue(lockTurns);

		// setup the hint string
		String hints[] = getResources().getStringArray(R.array.mounting_hints);
		// Index 5 of mountingHints holds this dialog's hint. A shorter array leaves the layout's
		// own text in place.
		if (5 < hints.length){
			hintText.setText(hints[5]);
		}
	}

	/**
	 * Set the lock turns listener
	 *
	 * @param listener the wanted listener
	 */
	public void setListener(LockTurnsListener listener) {
		this.listener = listener;
	}
}
