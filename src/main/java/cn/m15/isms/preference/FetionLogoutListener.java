/*
 * Handles confirmation of a Fetion logout. It broadcasts intent.fetion.logout and shows a toast.
 * It writes key_logout as 0 into the settings provider, then clears the saved login state through
 * FetionPreference. Finally it retitles the account entry to the login text and takes the
 * update-buddy entry off the account category.
 */
package cn.m15.isms.preference;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import cn.m15.isms.R;
import cn.m15.isms.provider.SettingsContract;

final class FetionLogoutListener
  implements DialogInterface.OnClickListener
{
  private FetionPreference owner;

  FetionLogoutListener(FetionPreference owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.owner.sendBroadcast(new Intent().setAction("intent.fetion.logout"));
    Toast.makeText(this.owner, R.string.logout_success, Toast.LENGTH_LONG).show();
    ContentResolver resolver = this.owner.getContentResolver();
    Cursor cursor = resolver.query(SettingsContract.CONTENT_URI, new String[] { "key_logout" }, null, null, null);
    ContentValues values = new ContentValues();
    values.put("key_logout", Integer.valueOf(0));
    // The update has no selection, so it applies to every row. The insert runs only when the query
    // gave no cursor or no rows.
    if ((cursor != null) && (cursor.moveToFirst()))
    {
      resolver.update(SettingsContract.CONTENT_URI, values, null, null);
      cursor.close();
    }
    else
    {
      if (cursor != null)
        cursor.close();
      resolver.insert(SettingsContract.CONTENT_URI, values);
    }
    FetionPreference.clearLoginState(this.owner);
    this.owner.accountPreference.setTitle(R.string.user_login);
    this.owner.accountCategory.removePreference(this.owner.updateBuddyPreference);
  }
}
