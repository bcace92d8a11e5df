/*
 * Shows one store item from intent extras and lets the user download, install or update it.
 * refreshButtonState compares the installed package's versionCode with the offered version and
 * reads DownloadManager progress to choose the button label. In that progress, -1 means nothing
 * started, 100 means done and -2 means failed. A Timer runs PlusStoreDetailRefreshTask every 3
 * seconds while a download may be running, and refreshProgress stops it once none is. onStop
 * cancels the Timer and onRestart starts it again. Images come from PlusStoreImageLoader on a
 * separate thread.
 */
package cn.m15.isms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import cn.m15.isms.R;
import cn.m15.isms.download.DownloadManager;
import cn.m15.isms.download.DownloadRequest;

public class PlusStoreDetailActivity extends Activity implements View.OnClickListener {
	private static final int STATE_INSTALLED = 1;
	private static final int STATE_UPGRADEABLE = 2;
	private static final int STATE_NOT_INSTALLED = 3;
	private TextView nameView;
	private TextView authorView;
	private TextView detailView;
	ImageView iconView;
	ImageView previewLeftView;
	ImageView previewRightView;
	Button actionButton;
	Context context;
	private String tag = "PlusStoreDetailActivity";
	/**
	 * Non-null only while polling; startPolling and refreshProgress both use null to mean stopped.
	 */
	Timer progressTimer = null;
	TimerTask progressTask = null;
	String appName=null;
	String downloadUrl=null;
	ProgressBar downloadProgress=null;
	String iconUrl=null;
	private String version=null;
	String previewLeftUrl=null;
	String previewRightUrl=null;
	private String packageName=null;
	HashMap images=new HashMap();
	Handler progressHandler=new PlusStoreDetailHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.plusstore_detail);
		context = this;
		// The launching intent must carry extras, and "version" must parse as an int for
		// refreshButtonState.
		Bundle bundle = this.getIntent().getExtras();
		appName = bundle.getString("name");
		packageName=bundle.getString("packageName");
		iconUrl = bundle.getString("iconUrl");
		version= bundle.getString("version");
		downloadUrl=bundle.getString("download_url");
		String author = bundle.getString("author");
		String detailText = bundle.getString("detailText");
		previewLeftUrl = bundle.getString("previewPicLeft");
		previewRightUrl = bundle.getString("previewPicRight");
		actionButton = (Button) findViewById(R.id.action);
		nameView = (TextView) findViewById(R.id.soft_name);
		authorView = (TextView) findViewById(R.id.author);
		detailView = (TextView) findViewById(R.id.detail);
		
		previewRightView = (ImageView) findViewById(R.id.preview_right);
		iconView = (ImageView) findViewById(R.id.softicon);
		previewLeftView = (ImageView) findViewById(R.id.preview_left);
		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		
		nameView.setText(appName);
		authorView.setText(author);
		detailView.setText(detailText);
		// The button is set before polling starts, so the first poll can override it at once.
		refreshButtonState();
		actionButton.setOnClickListener(this);
		
		startPolling();
		
		// Image fetching runs off the main thread because loadBitmap blocks on the network.
		Thread t=new Thread(new PlusStoreImageLoader(this),"");
		t.start();
		
	}
	/**
	 * Scans installed packages for packageName. For example, installed versionCode 3 with version
	 * "5" gives upgradeable, while versionCode 5 gives installed; no match gives not installed.
	 * Installed always wins, and its download record is dropped.
	 */
	final void refreshButtonState() {
		String packageStr = packageName;
		String version = this.version;
		int versionCode = 0;
		PackageManager pm = context.getPackageManager();
		int state = STATE_NOT_INSTALLED;
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (int i = 0, size = packages.size(); i < size; i++) {
			PackageInfo packageInfo = packages.get(i);
			String packName = packageInfo.packageName;
			versionCode = packageInfo.versionCode;
			// This check comes before the plain name match, so an older install is reported as
			// upgradeable rather than installed.
			if (packName.equals(packageStr)&& versionCode < Integer.parseInt(version)) {
				state= STATE_UPGRADEABLE;
				break;
			}
			if(packName.equals(packageStr)){
				state= STATE_INSTALLED;
				break;
			}
		}
		String filePath=DownloadManager.getInstance().getFilePath(downloadUrl);
		int downState=DownloadManager.getInstance().getProgress(downloadUrl);
		if(state==STATE_INSTALLED){
			actionButton.setEnabled(false);
			downloadProgress.setVisibility(View.GONE);
			actionButton.setText(R.string.plusstore_installed);
			DownloadManager.getInstance().remove(downloadUrl);
		} else if(state==STATE_UPGRADEABLE&&downState==-1) {
			actionButton.setEnabled(true);
			downloadProgress.setVisibility(View.GONE);
			actionButton.setText(R.string.plusstore_update);
		} else if(filePath!=null&&downState==100){
			actionButton.setEnabled(true);
			downloadProgress.setVisibility(View.GONE);
			actionButton.setText(R.string.plusstore_install);
		} else if (state == STATE_NOT_INSTALLED&&downState==-1){
			actionButton.setEnabled(true);
			downloadProgress.setVisibility(View.GONE);
			actionButton.setText(R.string.plusstore_download);
		} else {
			actionButton.setEnabled(false);
			downloadProgress.setVisibility(View.VISIBLE);
			actionButton.setText(R.string.plusstore_downloading);
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		startPolling();
	}
	
    /**
     * Blocks on the network; any failure is printed and yields null.
     */
    public static Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL u = new URL(url);
            URLConnection conn = u.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action:
			String filePath=DownloadManager.getInstance().getFilePath(downloadUrl);
			int state=DownloadManager.getInstance().getProgress(downloadUrl);
			// 100 opens the system package installer on the file if it still exists; -1 starts a
			// download into "/isms/apk" and resumes polling. Other states do nothing on click.
			if (state == 100) {
				File file = new File(filePath);
				if(file.exists()){
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file),
							"application/vnd.android.package-archive");
					context.startActivity(intent);
				}
			} else if(state==-1){
				DownloadRequest request = new DownloadRequest(filePath, "/isms/apk");
				DownloadManager.getInstance().download(context, downloadUrl, request);
				startPolling();
			}
			break;

		default:
			break;
		}
	}

	// Updates the button and progress bar; stops polling once no download is running.
	static void refreshProgress(PlusStoreDetailActivity activity) {
		int progress = DownloadManager.getInstance().getProgress(activity.downloadUrl);
		boolean polling;
		// Any value other than -1, 100 or -2 counts as in progress and keeps polling.
		if (progress != -1 && progress != 100 && progress != -2) {
			activity.downloadProgress.setProgress(progress);
			activity.actionButton.setEnabled(false);
			activity.downloadProgress.setVisibility(View.VISIBLE);
			activity.actionButton.setText(R.string.plusstore_downloading);
			polling = true;
		} else if (progress == 100) {
			activity.refreshButtonState();
			polling = false;
		} else {
			if (progress == -2) {
				// The failure message is formatted with the item's name, then the button is
				// recomputed so a new download can be offered.
				String message = String.format(activity.getString(R.string.plusstore_download_failed), activity.appName);
				Toast.makeText(activity.context, message, Toast.LENGTH_SHORT).show();
				activity.refreshButtonState();
			}
			polling = false;
		}
		// Both fields are reset to null so a later startPolling creates a fresh Timer, since a
		// cancelled Timer cannot be reused.
		if (!polling && activity.progressTimer != null) {
			activity.progressTask.cancel();
			activity.progressTimer.cancel();
			activity.progressTimer = null;
			activity.progressTask = null;
		}
	}

	private void startPolling() {
		// The null check keeps at most one Timer running; it fires at once, then every 3000 ms.
		if (progressTimer == null) {
			progressTimer = new Timer();
			progressTask = new PlusStoreDetailRefreshTask(this);
			progressTimer.schedule(progressTask, 0, 3000);
		}
	}

	@Override
	protected void onStop() {
		// Stops polling while hidden; onRestart restarts it.
		if(progressTask!=null&&progressTimer!=null){
			progressTask.cancel();
			progressTimer.cancel();		
			progressTask=null;
			progressTimer=null;
		}
		super.onStop();
	}

}
