/*
 * Toggles the widget item on each click and leaves the item to track its own state.
 */
package cn.m15.isms.activity;

import android.view.View;

final class NewMessageClickListener implements View.OnClickListener {
    private NewMessageWidgetItem item;
    NewMessageClickListener(NewMessageWidgetItem item) {
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        this.item.toggle();
    }
}
