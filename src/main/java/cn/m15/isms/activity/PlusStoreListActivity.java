/*
 * Shows a server-supplied list of store add-ons and lets the user open details, download, or
 * install each one. onCreate sends one plus_store_query JSON request through NetworkUtils, and the
 * reply is delivered later to handler. Tapping a row opens PlusStoreDetailActivity with that row's
 * data. Tapping a row's button either opens the installer for a finished download or starts a
 * download through the DownloadManager singleton. While a download runs, a Timer fires every 3
 * seconds to poll statuses and stops itself once none is in progress; updateItemState turns
 * install and download state into each row's button and progress bar.
 */
package cn.m15.isms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.m15.isms.R;
import cn.m15.isms.download.DownloadManager;
import cn.m15.isms.download.DownloadRequest;
import cn.m15.isms.account.NetworkUtils;
import cn.m15.isms.preference.MainPreference;
import cn.m15.isms.util.DateUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlusStoreListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ListView listView;
	PlusStoreListAdapter adapter;
	private String tag = "PlusStoreListActivity";
	/**
	 * Passed unchanged to the detail screen as "status"; nothing in this class changes it.
	 */
	private int status = 1;
	private Button firstButton;
	private Button secondButton;
	private Button thirdButton;

	private final int menuPreference = 2;
	private final int menuList = 0;
	private final int menuSearch = 1;
	HashMap downloadUrls = new HashMap();
	HashMap iconMap = new HashMap();
	ArrayList iconUrls = new ArrayList();
	/**
	 * Non-null only while polling runs: startRefresh checks for null so it never starts a second
	 * timer, and both stopping paths reset timer and task to null.
	 */
	Timer refreshTimer = null;
	TimerTask refreshTask = null;
	ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	Context context = null;

	public final Handler handler = new PlusStoreHandler(PlusStoreListActivity.this); // 处理服务器返回的信息

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plus_list_main);

		// Kept so the static helpers, which receive only the activity, can reach a Context for the
		// package manager, strings and toasts.
		context = this;

		Toast.makeText(PlusStoreListActivity.this, R.string.message_tips,
				Toast.LENGTH_LONG).show();

		listView = (ListView) findViewById(R.id.list);
		adapter = new PlusStoreListAdapter(this, getBaseContext());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		firstButton = (Button) findViewById(R.id.first);
		secondButton = (Button) findViewById(R.id.second);
		thirdButton = (Button) findViewById(R.id.third);

		firstButton.setOnClickListener(this);
		secondButton.setOnClickListener(this);
		thirdButton.setOnClickListener(this);

		boolean available = NetworkUtils
				.isNetworkAvailable(PlusStoreListActivity.this);
		if (available) {
			// The current time in seconds doubles as the request ID.
			int requestID = DateUtils.currentTimeSeconds();
			JSONArray requests = new JSONArray();

			JSONObject request = new JSONObject();
			// A JSONException here is only printed, and the array is still sent.
			try {
				request.put("request_id", requestID);
				request.put("action", "plus_store_query");
				request.put("os", "android");
				request.put("class", 2);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			requests.put(request);
			String json = requests.toString();

			try {
				// The call is asynchronous, so the reply arrives on handler rather than as a
				// return value; any exception is only printed.
				NetworkUtils.queryPlusStoreAsync(this, handler, json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, getResources().getText(R.string.no_newwork),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning from another screen, such as the installer, may have changed install or
		// download state, so rows are redrawn and the polling that onStop cancelled resumes.
		this.adapter.notifyDataSetChanged();

		startRefresh();
	}

	/**
	 * Blocks the calling thread for the whole network fetch. Any failure, including a bad URL or
	 * undecodable data, yields null instead of throwing, and the stream is closed in finally even
	 * when decoding fails.
	 */
	public static Bitmap downloadBitmap(String url) {
		Bitmap bm = null;
		try {

			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			try {
				bm = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bm;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Relies on the adapter supplying PlusStoreListItem views; the row's fields are copied
		// into the extras the detail screen reads.
		PlusStoreListItem item = (PlusStoreListItem) view;

		Intent intent = new Intent(this, PlusStoreDetailActivity.class);

		Bundle bundle = new Bundle();

		bundle.putInt("position", position);
		bundle.putInt("status", status);
		bundle.putString("name", item.name);
		bundle.putString("packageName", item.packageName);
		bundle.putString("version", item.version);
		bundle.putString("detailText", item.detailText);
		bundle.putString("author", item.author);
		bundle.putString("iconUrl", item.iconUrl);
		bundle.putString("previewPicLeft", item.previewPicLeft);
		bundle.putString("previewPicRight", item.previewPicRight);
		bundle.putString("download_url", item.downloadUrl);
		intent.putExtras(bundle);

		startActivity(intent);
	}

	// 以下两个函数用于显示顶部的系统菜单

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, menuPreference, 0, R.string.menu_preference);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case menuList:
			Intent intentList = new Intent();
			intentList.setClass(PlusStoreListActivity.this,
					PlusStoreListActivity.class);
			startActivity(intentList);

			break;

		case menuSearch:
			Intent intentSearch = new Intent();
			intentSearch.setClass(PlusStoreListActivity.this,
					SearchActivity.class);
			startActivity(intentSearch);

			break;

		case menuPreference:
			Intent intentPre = new Intent();
			intentPre.setClass(PlusStoreListActivity.this, MainPreference.class);
			startActivity(intentPre);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.plus_store_item_btn:

			// The button's tag is the row that owns it, set in PlusStoreListItem.initViews.
			PlusStoreListItem item = (PlusStoreListItem) view.getTag();

			DownloadManager manager = DownloadManager.getInstance();

			String path = manager.getFilePath(item.downloadUrl); // 下载文件地址
			// In this class 100 is a finished download, -1 is ready to start, -2 is failed, and
			// any other value is treated as progress for the bar.
			int downloadStatus = manager.getStatus(item.downloadUrl);
			switch (downloadStatus) {
			// Hands the APK at path to the system installer, started as its own task because of
			// FLAG_ACTIVITY_NEW_TASK.
			case 100:
				
				File apkFile = new File(path);
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 添加这一句启动新窗口
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
				startActivity(intent);
				break;
			case -1:
			
				DownloadRequest request = new DownloadRequest(path, "/isms/apk");

				manager.startDownload(context, item.downloadUrl, request);
				// Polling makes the row's progress bar advance; if a timer is already running, it
				// is reused.
				startRefresh();
				break;
			default:
				// 其他状态，这里就不进行操作
				break;
			}
			break;
		}
	}

	// 根据安装情况和下载状态设置按钮和进度条
	static void updateItemState(PlusStoreListActivity activity, Button button,
			ProgressBar bar, String packageName, String downloadUrl,
			String versionCode) {
		// versionCode must parse as an int, otherwise Integer.parseInt throws.
		List<PackageInfo> installedPackages = activity.context
				.getPackageManager().getInstalledPackages(0);
		int count = installedPackages.size();
		// 1: 已安装最新版本, 2: 已安装旧版本, 3: 未安装
		int installState = 3;
		for (int i = 0; i < count; i++) {
			String installedName = installedPackages.get(i).packageName;
			int installedCode = installedPackages.get(i).versionCode;
			// The older-version test comes first, so an outdated install gives 2 and any other
			// match, including a newer install, gives 1. Example: installed versionCode 3 against
			// "5" gives 2; installed 5 or 7 gives 1.
			if (installedName.equals(packageName)
					&& installedCode < Integer.parseInt(versionCode)) {
				installState = 2;
				break;
			}
			if (installedName.equals(packageName)) {
				installState = 1;
				break;
			}
		}

		String path = DownloadManager.getInstance().getFilePath(downloadUrl);
		int downloadStatus = DownloadManager.getInstance().getStatus(downloadUrl);
		// Branch order matters: an up-to-date install overrides any download status and drops its
		// task, while an outdated install shows update only when its status is -1.
		if (installState == 1) {
			button.setEnabled(false);
			bar.setVisibility(View.GONE);
			button.setText(R.string.plus_store_list_item_installed);
			DownloadManager.getInstance().removeTask(downloadUrl);
		} else if (installState == 2 && downloadStatus == -1) {
			button.setEnabled(true);
			bar.setVisibility(View.GONE);
			button.setText(R.string.plus_store_list_item_update);
		} else if (path != null && downloadStatus == 100) {
			button.setEnabled(true);
			bar.setVisibility(View.GONE);
			button.setText(R.string.plus_store_list_item_install);
		} else if (installState == 3 && (downloadStatus == -1 || downloadStatus == -2)) {
			button.setEnabled(true);
			bar.setVisibility(View.GONE);
			button.setText(R.string.plus_store_list_item_download);
		} else {
			// 正在下载
			button.setEnabled(false);
			bar.setVisibility(View.VISIBLE);
			// Any status the earlier branches don't catch is used directly as the bar's progress.
			bar.setProgress(downloadStatus);
			button.setText(R.string.plus_store_list_item_downloading);
		}
	}

	// 没有正在进行的下载时停止定时刷新
	static void refreshDownloadState(PlusStoreListActivity activity) {
		// Set when any row's status is outside -1, 100 and -2.
		boolean downloading = false;
		if (activity.adapter != null) {
			int count = activity.adapter.getCount();
			for (int i = 0; i < count; i++) {
				// Each adapter item is cast to PlusStoreItem, so getItem must return that type.
				String downloadUrl = ((PlusStoreItem) activity.adapter.getItem(i)).downloadUrl;
				int downloadStatus = DownloadManager.getInstance().getStatus(downloadUrl);
				if (downloadStatus != -1 && downloadStatus != 100 && downloadStatus != -2) {
					downloading = true;
				}
				// A failed entry is toasted again on each call for as long as its status stays -2.
				if (downloadStatus == -2) {
					String message = String.format(
							activity.context.getString(R.string.plus_store_failed_toast_string),
							((PlusStoreItem) activity.adapter.getItem(i)).name);
					Toast.makeText(activity.context, message, Toast.LENGTH_SHORT).show();
				}
			}
		}
		// Timer and task are cancelled and set to null so that a later startRefresh can create a
		// fresh pair; the final redraw shows the settled states.
		if (!downloading) {
			if (activity.refreshTimer != null) {
				activity.refreshTask.cancel();
				activity.refreshTimer.cancel();
				activity.refreshTask = null;
				activity.refreshTimer = null;
			}
			activity.adapter.notifyDataSetChanged();
		}
	}

	final void startRefresh() {
		if (refreshTimer == null) {
			refreshTimer = new Timer();
			refreshTask = new PlusStoreListRefreshTask(this);
			// The first run is immediate, then one every 3000 ms on the Timer's own background
			// thread.
			refreshTimer.schedule(refreshTask, 0, 3000);
		}
	}

	@Override
	protected void onStop() {
		// Polling stops while the activity is hidden; onRestart starts it again.
		if (refreshTask != null && refreshTimer != null) {
			refreshTask.cancel();
			refreshTimer.cancel();
			refreshTask = null;
			refreshTimer = null;
		}
		super.onStop();
	}

}
