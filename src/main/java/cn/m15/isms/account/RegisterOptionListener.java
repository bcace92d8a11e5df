/*
 * Handles item choices from a dialog used in registration. Index 0 asks for a code, 1 registers
 * again with the binder's saved phone and password, and 2 closes the retry dialog and opens
 * RegisterActivity.
 */
package cn.m15.isms.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.m15.isms.R;
import cn.m15.isms.activity.RegisterActivity;

final class RegisterOptionListener implements DialogInterface.OnClickListener {
    final PhoneBinder binder;

    RegisterOptionListener(PhoneBinder binder) {
        this.binder = binder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // The code field fills the dialog width. OK passes it to
                // RegisterCodeConfirmListener, while cancel uses CancelClickListener, which does
                // nothing.
                EditText codeInput = new EditText(this.binder.context);
                codeInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                new AlertDialog.Builder(this.binder.context).setTitle(R.string.input_auth_code).setView(codeInput).setNegativeButton(android.R.string.cancel, new CancelClickListener(this)).setPositiveButton(android.R.string.ok, new RegisterCodeConfirmListener(this, codeInput)).show();
                break;
            case 1:
                // Reuses the checkPhone and checkPassword values the binder already holds.
                binder.registerAndSend(binder.checkPhone, binder.checkPassword);
                break;
            case 2:
                // Unlike the bind flow, no stored preferences are cleared here. An exception from
                // dismiss is printed so that RegisterActivity still starts.
                if ((binder.retryDialog != null) && (binder.retryDialog.isShowing())) {
                    try {
                        binder.retryDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(binder.context, RegisterActivity.class);
                binder.context.startActivity(intent);
                break;
            default:
                break;
        }
    }
}
