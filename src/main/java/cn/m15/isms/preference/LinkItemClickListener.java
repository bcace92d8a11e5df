/*
 * Opens one of two fixed web addresses in the browser, chosen by the position of the clicked list
 * row; any other position does nothing.
 */
package cn.m15.isms.preference;

import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.view.View;
import android.widget.AdapterView;

/** 
 * Responds to Links item click events in {@link MainPreference}.
 */
final class LinkItemClickListener implements AdapterView.OnItemClickListener {
	private MainPreference preference;

    /**
     * @param preference enclosing activity
     */
	LinkItemClickListener(MainPreference preference) {
		this.preference = preference;
	}

	public final void onItemClick(AdapterView parent, View view,
			int position, long id) {
		// Positions 0 and 1 are the first and second rows; the extra names this app as the caller
		// so the browser can reuse its own window for repeated clicks.
		switch (position) {
		case 0:
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://down2.uc.cn/ucbrowser/v2/platform/android.php?pub=publisher&title=&link=&url=&PHPSESSID=SESSION_ID_PLACEHOLDER"));
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, preference.getPackageName());
			preference.startActivity(intent);
			break;
		case 1:
			Intent ideaintent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://vendor.example/a/dialer"));
			ideaintent.putExtra(Browser.EXTRA_APPLICATION_ID, preference.getPackageName());
			preference.startActivity(ideaintent);
			break;
		}

	}
}
