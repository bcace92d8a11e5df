package cn.m15.isms.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.m15.isms.activity.RegisterActivity;

final class RegisterOptionListener implements DialogInterface.OnClickListener {
    final PhoneBinder owner;

    RegisterOptionListener(PhoneBinder paramPhoneBinder) {
        this.owner = paramPhoneBinder;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        switch (paramInt) {
            case 0:
                EditText localEditText = new EditText(this.owner.context);
                localEditText.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                new AlertDialog.Builder(this.owner.context).setTitle(2131165500).setView(localEditText).setNegativeButton(android.R.string.cancel, new CancelClickListener(this)).setPositiveButton(android.R.string.ok, new RegisterCodeConfirmListener(this, localEditText)).show();
                break;
            case 1:
                owner.registerAndSend(owner.checkPhone, owner.checkPassword);
                break;
            case 2:
                if ((owner.retryDialog != null) && (owner.retryDialog.isShowing())) {
                    try {
                        owner.retryDialog.dismiss();
                    } catch (Exception ep) {
                        ep.printStackTrace();
                    }
                }
                Intent localIntent = new Intent(owner.context, RegisterActivity.class);
                owner.context.startActivity(localIntent);
                break;
            default:
                break;
        }
    }
}
