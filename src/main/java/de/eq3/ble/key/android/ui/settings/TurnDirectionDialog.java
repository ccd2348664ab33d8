/*
 * Shows a non-cancelable dialog with two items, left and right, each a radio button paired with an
 * icon, plus a hint taken from a string-array resource. The factory stores the value to preselect,
 * and configureDialog binds the views, routes item taps to selectLeft or selectRight, applies the
 * preselection and fills the hint. On OK the left radio decides the result, and the listener is
 * called only when one is set and the result differs from the preselected value. The view fields
 * are bound only in configureDialog, so the select methods depend on it having run first.
 */
package de.eq3.ble.key.android.ui.settings;

import res.R;

import app.ui.base.BaseDialogFragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog.Builder;

import de.eq3.ble.key.android.data.model.keyble.MountOptions.TurnDirection;

/**
 * Turn direction dialog
 */
public class TurnDirectionDialog extends BaseDialogFragment {

	private TurnDirectionListener listener;

	/**
	 * Preselected value, which may be null. With null, no item starts checked, and any confirmed
	 * choice counts as changed.
	 */
	private TurnDirection turnDirection;

	ImageView leftIcon, rightIcon;
	RadioButton leftRadio, rightRadio;
	/**
	 * Shows one entry of the mounting hints array, read in configureDialog.
	 */
	TextView hintText;

	/**
	 * Turn direction listenter
	 */
	interface TurnDirectionListener {

		/**
		 * Called when the user has selected a turn direction
		 *
		 * @param direction turn direction
		 */
		void onTurnDirectionSelected(TurnDirection direction);
	}

	/**
	 * Creates a new instance of the <code>TurnDirectionDialog</code>
	 *
	 * @param turnDirection the turn direction to preselect
	 * @return instance of <code>TurnDirectionDialog</code>
	 */
	public static TurnDirectionDialog withTurnDirection(TurnDirection turnDirection) {
		TurnDirectionDialog newFragment = new TurnDirectionDialog();
		newFragment.turnDirection = turnDirection;
		return newFragment;
	}

	private void onLeftClicked(View view) {
		selectLeft();
	}

	private void onRightClicked(View view) {
		selectRight();
	}

	/* (non-Javadoc)
	 * @see app.ui.base.BaseDialogFragment#configureDialog(androidx.appcompat.app.AlertDialog.Builder)
	 */
	@Override
	protected void configureDialog(Builder builder) {
		View view = this.inflateView(R.layout.dialog_turn_direction);

		leftRadio = (RadioButton) view.findViewById(R.id.turn_direction_left_radio);
		rightRadio = (RadioButton) view.findViewById(R.id.turn_direction_right_radio);
		leftIcon = (ImageView) view.findViewById(R.id.turn_direction_left_icon);
		rightIcon = (ImageView) view.findViewById(R.id.turn_direction_right_icon);
		hintText = (TextView) view.findViewById(R.id.turn_direction_hint);

		// Row taps use the same select methods as the preselection, so radio and icon state stay
		// paired.
		view.findViewById(R.id.turn_direction_left_item).setOnClickListener(this::onLeftClicked);
		view.findViewById(R.id.turn_direction_right_item).setOnClickListener(this::onRightClicked);


		builder.setView(view);
		// The dialog closes only through its buttons.
		builder.setCancelable(false);
		builder.setTitle(R.string.turn_direction_title);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (TurnDirectionDialog.this.listener != null) {
					// Right is the fallback whenever the left radio is unchecked. With a null
					// preselection and no tap, OK reports RIGHT.
					TurnDirection newTurnDirection = TurnDirection.RIGHT;
					if (leftRadio.isChecked()) {
						newTurnDirection = TurnDirection.LEFT;
					}
					// An unchanged direction reports nothing to the listener.
					if (TurnDirectionDialog.this.turnDirection != newTurnDirection) {
						TurnDirectionDialog.this.listener.onTurnDirectionSelected(newTurnDirection);
					}
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		// A switch on a null enum would throw NullPointerException, so null skips the
		// preselection.
		if (this.turnDirection != null) {
			switch (turnDirection) {
			case LEFT:
				selectLeft();
				break;
			case RIGHT:
				selectRight();
				break;
			}
		}

		// setup the hint string
		String hints[] = getResources().getStringArray(R.array.mounting_hints);
		// Index 4 is read only when the array has at least five entries. Otherwise the hint keeps
		// whatever text the layout gives it.
		if (4 < hints.length){
			hintText.setText(hints[4]);
		}
	}

	/**
	 * Selects the left handing
	 */
	public void selectLeft() {
		// Both radios and both icons are set every time, so exactly one side shows as chosen.
		rightRadio.setChecked(false);
		leftRadio.setChecked(true);
		rightIcon.setSelected(false);
		leftIcon.setSelected(true);
	}

	/**
	 * Selects the right handing
	 */
	public void selectRight() {
		leftRadio.setChecked(false);
		rightRadio.setChecked(true);
		leftIcon.setSelected(false);
		rightIcon.setSelected(true);
	}

	/**
	 * Set the turn direction listener
	 *
	 * @param listener the wanted listener
	 */
	public void setListener(TurnDirectionListener listener) {
		this.listener = listener;
	}
}
