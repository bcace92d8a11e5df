package cn.m15.isms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.ListView;

import cn.m15.isms.R;
import cn.m15.isms.download.DownloadManager;
import example.server.ApiServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The plug-in store list and detail screens against the HTTP API and file server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlusStoreTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ApiServer api;
	private String apkUrl;

	@Before
	public void setUp() throws Exception {
		api = ScreensSupport.startApi();
		apkUrl = api.filesUrl() + "/m/" + upload("weather.apk", "not really an apk");
		api.plugins.put(plugin("Weather", "cn.example.weather", "3", apkUrl));
		api.plugins.put(plugin("Notes", "cn.example.notes", "2", api.filesUrl() + "/m/none"));
		api.plugins.put(plugin("Maps", "cn.example.maps", "5", api.filesUrl() + "/m/none2"));
		install("cn.example.notes", 2);
		install("cn.example.maps", 4);
	}

	@After
	public void tearDown() {
		ScreensSupport.stopApi(api);
	}

	private void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	private static JSONObject plugin(String name, String pkg, String version, String url) throws Exception {
		return new JSONObject().put("name", name).put("author", "Someone").put("author_url", "")
				.put("icon_url", url + "-icon").put("description", name + " for your messages")
				.put("preview1_url", url + "-1").put("preview2_url", url + "-2").put("package_name", pkg)
				.put("version", version).put("download_url", url);
	}

	/** Stores a file on the file server stand-in; returns its id. */
	private String upload(String name, String content) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(api.filesUrl() + "/upload_misc").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B0und");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--B0und\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
					+ "\"\r\n\r\n" + content + "\r\n--B0und--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static PlusStoreListItem row(PlusStoreListActivity store, int position) {
		ListView list = (ListView) store.findViewById(R.id.list);
		return (PlusStoreListItem) store.adapter.getView(position, null, list);
	}

	private String text(int id) {
		return context.getString(id);
	}

	@Test
	public void listShowsEachPluginsActionAndDownloadsThenInstalls() throws Exception {
		final PlusStoreListActivity store = Robolectric.buildActivity(PlusStoreListActivity.class).setup().get();
		ScreensSupport.waitFor(() -> store.adapter.getCount() == 3);
		assertEquals("Weather", row(store, 0).titleView.getText().toString());
		assertEquals(text(R.string.plus_store_list_item_download), row(store, 0).actionButton.getText().toString());
		assertEquals(text(R.string.plus_store_list_item_installed), row(store, 1).actionButton.getText().toString());
		assertEquals(text(R.string.plus_store_list_item_update), row(store, 2).actionButton.getText().toString());

		row(store, 0).actionButton.performClick();
		ScreensSupport.waitFor(() -> DownloadManager.getInstance().getStatus(apkUrl) == 100
				&& text(R.string.plus_store_list_item_install).equals(row(store, 0).actionButton.getText().toString()));
		assertEquals(text(R.string.plus_store_list_item_install), row(store, 0).actionButton.getText().toString());
		File apk = new File(DownloadManager.getInstance().getFilePath(apkUrl));
		assertEquals("not really an apk", new String(java.nio.file.Files.readAllBytes(apk.toPath())));

		row(store, 0).actionButton.performClick();
		Intent install = shadowOf(store).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());

		// an update whose file is missing fails, is told of, and is offered again
		row(store, 2).actionButton.performClick();
		ScreensSupport.waitFor(() -> "The download of Maps failed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("The download of Maps failed", ShadowToast.getTextOfLatestToast());
		Button again = row(store, 2).actionButton;
		assertEquals(text(R.string.plus_store_list_item_update), again.getText().toString());
		assertTrue(again.isEnabled());
		final int told = ShadowToast.shownToastCount();
		again.performClick();
		ScreensSupport.waitFor(() -> ShadowToast.shownToastCount() > told);
		assertEquals("tried again", told + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void rowOpensTheDetailScreenWithTheSameAction() throws Exception {
		final PlusStoreListActivity store = Robolectric.buildActivity(PlusStoreListActivity.class).setup().get();
		ScreensSupport.waitFor(() -> store.adapter.getCount() == 3);
		ListView list = (ListView) store.findViewById(R.id.list);
		store.onItemClick(list, row(store, 2), 2, 2);
		Intent open = shadowOf(store).getNextStartedActivity();
		assertEquals(PlusStoreDetailActivity.class.getName(), open.getComponent().getClassName());

		final PlusStoreDetailActivity detail = Robolectric.buildActivity(PlusStoreDetailActivity.class, open).setup().get();
		assertEquals("Maps", ((android.widget.TextView) detail.findViewById(R.id.soft_name)).getText().toString());
		assertEquals("Maps for your messages",
				((android.widget.TextView) detail.findViewById(R.id.detail)).getText().toString());
		final Button action = detail.actionButton;
		assertEquals("installed 4, offered 5", text(R.string.plusstore_update), action.getText().toString());
		// the polling started with the screen ends by itself, so a tap may start it again
		ScreensSupport.waitFor(() -> detail.progressTimer == null);
		action.performClick();
		// the file is missing on the server: the download fails, is told of, and is offered again
		ScreensSupport.waitFor(() -> detail.progressTimer == null);
		assertEquals("Maps could not be downloaded", ShadowToast.getTextOfLatestToast());
		assertEquals(text(R.string.plusstore_update), action.getText().toString());
		assertTrue(action.isEnabled());
		int told = ShadowToast.shownToastCount();
		action.performClick();
		ScreensSupport.waitFor(() -> detail.progressTimer == null);
		assertEquals("tried again", told + 1, ShadowToast.shownToastCount());
	}
}
