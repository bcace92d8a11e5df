/*
 * Removing a chip keeps recipientsLayout and selected aligned.
 */
package cn.m15.isms.activity;

import android.view.View;
import android.widget.TextView;

/**
 * A tap on a chip removes that recipient.
 */
final class ChipClickListener implements View.OnClickListener {
	private NewMessageActivity activity;
	private TextView chip;

	ChipClickListener(NewMessageActivity activity, TextView chip) {
		this.activity = activity;
		this.chip = chip;
	}

	@Override
	public void onClick(View v) {
		// The chip's child index doubles as its index in selected, so both must hold recipients in
		// the same order. The index is read before removeView shifts later children.
		int index = activity.recipientsLayout.indexOfChild(chip);
		activity.recipientsLayout.removeView(chip);
		activity.selected.remove(index);
	}
}
