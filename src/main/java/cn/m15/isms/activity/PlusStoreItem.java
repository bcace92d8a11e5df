package cn.m15.isms.activity;

import android.view.View;
import android.widget.ProgressBar;

/**
 * One plug-in of the store list, as the server describes it; the list row's views are kept so the
 * row can be refreshed.
 */
final class PlusStoreItem {
	private PlusStoreListActivity activity;

	String name;
	String author;
	String authorUrl;
	String iconUrl;
	String description;
	String preview1Url;
	String preview2Url;
	String packageName;
	// the versionCode of the package, as a decimal string
	String version;
	String downloadUrl;
	long id;
	long size;
	int type;

	ProgressBar progressBar;
	View actionButton;

	PlusStoreItem(PlusStoreListActivity activity) {
		this.activity = activity;
	}
}
