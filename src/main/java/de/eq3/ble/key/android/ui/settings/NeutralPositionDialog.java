/*
 * Shows a non-cancelable dialog with two items, vertical and horizontal, each a radio button
 * paired with an icon, and reports the chosen neutral position to a listener. The factory stores
 * the value to preselect, and configureDialog inflates the layout, binds the views, routes item
 * taps to selectVertical or selectHorizontal and then applies the preselection. Those two methods
 * keep radio and icon state in step, so the radio state is all that OK needs to read. The listener
 * is called only when one is set and the choice differs from the preselected value, and Cancel
 * does nothing. The view fields are bound only inside configureDialog, so the select methods work
 * only after it has run.
 */
package de.eq3.ble.key.android.ui.settings;

import res.R;

import app.ui.base.BaseDialogFragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog.Builder;

import de.eq3.ble.key.android.data.model.keyble.MountOptions;
import de.eq3.ble.key.android.data.model.keyble.MountOptions.NeutralPosition;

/**
 * Neutral position dialog.
 */
public class NeutralPositionDialog extends BaseDialogFragment {

	/**
	 * Set through setListener. It may still be null when OK is pressed, and then the choice is
	 * dropped.
	 */
	private NeutralPositionListener listener;

	/**
	 * Preselected value from the factory. It may be null, and then no item is checked at the start
	 * and OK compares the choice against null.
	 */
	private MountOptions.NeutralPosition neutralPosition;

	ImageView verticalIcon, horizontalIcon;
	RadioButton verticalRadio, horizontalRadio;

	/**
	 * Neutral position listenter
	 */
	interface NeutralPositionListener {

		/**
		 * Called when the user has selected a neutral position
		 *
		 * @param neutralPosition the selected neutral position
		 */
		void onNeutralPositionSelected(MountOptions.NeutralPosition neutralPosition);
	}

	/**
	 * Creates a new instance of the NeutralPositionDialog
	 *
	 * @param neutralPosition the neutral position to preselect
	 * @return instance of <code>NeutralPositionDialog</code>
	 */
	public static NeutralPositionDialog withNeutralPosition(MountOptions.NeutralPosition neutralPosition) {
		NeutralPositionDialog newFragment = new NeutralPositionDialog();
		newFragment.neutralPosition = neutralPosition;
		return newFragment;
	}


	/**
	 * Taps on the whole item row go through the same select methods used for the preselection, so
	 * radio and icon never disagree.
	 */
	private void onVerticalClicked(View view) {
		selectVertical();
	}


	private void onHorizontalClicked(View view) {
		selectHorizontal();
	}

	/* (non-Javadoc)
	 * @see app.ui.base.BaseDialogFragment#configureDialog(androidx.appcompat.app.AlertDialog.Builder)
	 */
	@Override
	protected void configureDialog(Builder builder) {
		View view = this.inflateView(R.layout.dialog_neutral_position);

		verticalRadio = (RadioButton) view.findViewById(R.id.neutral_position_vertical_radio);
		horizontalRadio = (RadioButton) view.findViewById(R.id.neutral_position_horizontal_radio);
		verticalIcon = (ImageView) view.findViewById(R.id.neutral_position_vertical_icon);
		horizontalIcon = (ImageView)view.findViewById(R.id.neutral_position_horizontal_icon);


		view.findViewById(R.id.neutral_position_vertical_item).setOnClickListener(this::onVerticalClicked);
		view.findViewById(R.id.neutral_position_horizontal_item).setOnClickListener(this::onHorizontalClicked);

		builder.setView(view);
		// The dialog closes only through its buttons, not through back presses or taps outside.
		builder.setCancelable(false);
		builder.setTitle(R.string.neutral_position_title);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (NeutralPositionDialog.this.listener != null) {
					// Horizontal is the fallback whenever the vertical radio is unchecked. With a
					// null preselection and no tap, OK reports HORIZONTAL, because HORIZONTAL !=
					// null.
					NeutralPosition newPosition = NeutralPosition.HORIZONTAL;
					if (verticalRadio.isChecked()) {
						newPosition = NeutralPosition.VERTICAL;
					}
					// Enum constants compare by reference. An unchanged choice reports nothing, so
					// no command results from it.
					if (NeutralPositionDialog.this.neutralPosition != newPosition) {
						NeutralPositionDialog.this.listener.onNeutralPositionSelected(newPosition);
					}
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		// A switch on a null enum would throw NullPointerException, so a null preselection leaves
		// both items unchecked.
		if (this.neutralPosition != null) {
			switch (neutralPosition) {
				case VERTICAL:
					selectVertical();
					break;
				case HORIZONTAL:
					selectHorizontal();
					break;
			}
		}
	}

	/**
	 * Selects the horizontal position
	 */
	public void selectHorizontal() {
		// Both radios are set explicitly in code rather than relying on the layout. The icons'
		// selected state mirrors the radios.
		verticalRadio.setChecked(false);
		horizontalRadio.setChecked(true);
		verticalIcon.setSelected(false);
		horizontalIcon.setSelected(true);
	}

	/**
	 * Selects the vertical position
	 */
	public void selectVertical() {
		horizontalRadio.setChecked(false);
		verticalRadio.setChecked(true);
		horizontalIcon.setSelected(false);
		verticalIcon.setSelected(true);
	}

	/**
	 * Set the neutral position listener
	 *
	 * @param listener the wanted listener
	 */
	public void setListener(NeutralPositionListener listener) {
		this.listener = listener;
	}
}
