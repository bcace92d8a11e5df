/*
 * Keeps the recipients input empty while a recipient is selected: after any text change in that
 * state, everything in the field is deleted, so typing cannot mix with a marked recipient.
 */
package cn.m15.isms.activity;

import android.text.Editable;
import android.text.TextWatcher;

final class RecipientsTextWatcher implements TextWatcher {
    private RecipientsEditor editor;

    RecipientsTextWatcher(RecipientsEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        if(this.editor.hasSelectedItem()){
            editable.delete(0, editable.length());
        }
    }
}
