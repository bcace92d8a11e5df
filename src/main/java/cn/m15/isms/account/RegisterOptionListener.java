package cn.m15.isms.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.m15.isms.activity.RegisterActivity;

final class RegisterOptionListener implements DialogInterface.OnClickListener {
    final PhoneBinder binder;

    RegisterOptionListener(PhoneBinder paramPhoneBinder) {
        this.binder = paramPhoneBinder;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        switch (paramInt) {
            case 0:
                EditText localEditText = new EditText(this.binder.context);
                localEditText.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                new AlertDialog.Builder(this.binder.context).setTitle(2131165500).setView(localEditText).setNegativeButton(android.R.string.cancel, new CancelClickListener(this)).setPositiveButton(android.R.string.ok, new RegisterCodeConfirmListener(this, localEditText)).show();
                break;
            case 1:
                binder.registerAndSend(binder.checkPhone, binder.checkPassword);
                break;
            case 2:
                if ((binder.retryDialog != null) && (binder.retryDialog.isShowing())) {
                    try {
                        binder.retryDialog.dismiss();
                    } catch (Exception ep) {
                        ep.printStackTrace();
                    }
                }
                Intent localIntent = new Intent(binder.context, RegisterActivity.class);
                binder.context.startActivity(localIntent);
                break;
            default:
                break;
        }
    }
}
