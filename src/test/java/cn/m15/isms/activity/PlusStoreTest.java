/*
 * Tests the plug-in store list and detail screens against a local HTTP API server that is started
 * before each test and stopped after it. The first test uses the server's two default plug-ins. It
 * waits for their icons, downloads an APK through DownloadManager, compares the bytes with the
 * served file, then checks the install intent and the detail screen's three images. The second
 * test adds three plug-ins and registers packages with the shadow package manager to produce the
 * download, installed and update states. It then checks that failed downloads are reported by
 * toast and offered again on both screens.
 */
package cn.m15.isms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import java.nio.file.Files;
import java.nio.file.Paths;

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
	/**
	 * Set in setUp and stopped in tearDown; filesUrl() is the base of the icon, preview and APK
	 * URLs used below.
	 */
	private ApiServer api;

	@Before
	public void setUp() throws Exception {
		// startApi also runs ApiConfig.init, so the app reads the new server address before any
		// screen is built.
		api = ScreensSupport.startApi();
	}

	@After
	public void tearDown() {
		// Stops the server, clears the address properties and runs ApiConfig.init again, so later
		// tests no longer point at this server.
		ScreensSupport.stopApi(api);
	}

	/**
	 * Registers a package and its version code with the shadow package manager; the store compares
	 * that code with the plug-in's offered version.
	 */
	private void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	/**
	 * Builds one plug-in entry in the API's shape. The icon and preview URLs come from the
	 * download URL by suffix: for example, .../m/none2 gives .../m/none2-icon, .../m/none2-1 and
	 * .../m/none2-2.
	 */
	private static JSONObject plugin(String name, String pkg, String version, String url) throws Exception {
		return new JSONObject().put("name", name).put("author", "Someone").put("author_url", "")
				.put("icon_url", url + "-icon").put("description", name + " for your messages")
				.put("preview1_url", url + "-1").put("preview2_url", url + "-2").put("package_name", pkg)
				.put("version", version).put("download_url", url);
	}

	/**
	 * Asks the adapter for a fresh row view on each call instead of reading the ListView's
	 * children, so no layout is needed and the row reflects the adapter's current state.
	 */
	private static PlusStoreListItem row(PlusStoreListActivity store, int position) {
		ListView list = (ListView) store.findViewById(R.id.list);
		return (PlusStoreListItem) store.adapter.getView(position, null, list);
	}

	private String text(int id) {
		return context.getString(id);
	}

	@Test
	public void theStandInsOwnListShowsIconsPreviewsAndDownloadsThenInstalls() throws Exception {
		final PlusStoreListActivity store = Robolectric.buildActivity(PlusStoreListActivity.class).setup().get();
		// Both rows and both icons must be present; the icon map is keyed by icon URL.
		ScreensSupport.waitFor(() -> store.adapter.getCount() == 2 && store.iconMap.size() == 2);
		assertEquals("Mora Game", row(store, 0).titleView.getText().toString());
		assertNotNull("icon of Mora Game", store.iconMap.get(api.filesUrl() + "/m/moragame-icon"));
		assertNotNull("icon of Fetion", store.iconMap.get(api.filesUrl() + "/m/maplefetion-icon"));
		assertEquals(text(R.string.plus_store_list_item_download), row(store, 0).actionButton.getText().toString());

		final String apkUrl = api.filesUrl() + "/m/moragame.apk";
		row(store, 0).actionButton.performClick();
		// Waits until DownloadManager reports status 100 for the URL and the row's button shows
		// the install label.
		ScreensSupport.waitFor(() -> DownloadManager.getInstance().getStatus(apkUrl) == 100
				&& text(R.string.plus_store_list_item_install).equals(row(store, 0).actionButton.getText().toString()));
		assertEquals(text(R.string.plus_store_list_item_install), row(store, 0).actionButton.getText().toString());
		File apk = new File(DownloadManager.getInstance().getFilePath(apkUrl));
		// The path is relative, so it resolves against the working directory and the test must run
		// from the directory that holds stubs/.
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/example/server/files/m/moragame.apk"))),
				new String(Files.readAllBytes(apk.toPath())));

		// A second tap on a downloaded plug-in starts an ACTION_VIEW intent of the package-archive
		// type, with the downloaded file as data.
		row(store, 0).actionButton.performClick();
		Intent install = shadowOf(store).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());

		// the detail screen shows the icon and both previews
		store.onItemClick((ListView) store.findViewById(R.id.list), row(store, 1), 1, 1);
		final PlusStoreDetailActivity detail = Robolectric
				.buildActivity(PlusStoreDetailActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
		// Three images are expected, the icon and the two previews, each keyed by its URL.
		ScreensSupport.waitFor(() -> detail.images.size() == 3);
		assertNotNull(detail.images.get(api.filesUrl() + "/m/maplefetion-icon"));
		assertNotNull(detail.images.get(api.filesUrl() + "/m/maplefetion-1"));
		assertNotNull(detail.images.get(api.filesUrl() + "/m/maplefetion-2"));
	}

	@Test
	public void eachPluginsActionAndAFailedDownloadOfferedAgainInTheListAndTheDetail() throws Exception {
		// None of these three download URLs names a file the server holds, so any download of them
		// fails.
		api.plugins.put(plugin("Weather", "cn.example.weather", "3", api.filesUrl() + "/m/none1"));
		api.plugins.put(plugin("Notes", "cn.example.notes", "2", api.filesUrl() + "/m/none"));
		api.plugins.put(plugin("Maps", "cn.example.maps", "5", api.filesUrl() + "/m/none2"));
		// Notes is installed at the offered version (2 against 2) and shows installed; Maps is
		// installed below it (4 against 5) and shows update; Weather is not installed and shows
		// download.
		install("cn.example.notes", 2);
		install("cn.example.maps", 4);
		final PlusStoreListActivity store = Robolectric.buildActivity(PlusStoreListActivity.class).setup().get();
		ScreensSupport.waitFor(() -> store.adapter.getCount() == 3);
		assertEquals("Weather", row(store, 0).titleView.getText().toString());
		assertEquals(text(R.string.plus_store_list_item_download), row(store, 0).actionButton.getText().toString());
		assertEquals(text(R.string.plus_store_list_item_installed), row(store, 1).actionButton.getText().toString());
		assertEquals(text(R.string.plus_store_list_item_update), row(store, 2).actionButton.getText().toString());

		// an update whose file is missing fails, is told of, and is offered again
		row(store, 2).actionButton.performClick();
		ScreensSupport.waitFor(() -> "The download of Maps failed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("The download of Maps failed", ShadowToast.getTextOfLatestToast());
		Button again = row(store, 2).actionButton;
		assertEquals(text(R.string.plus_store_list_item_update), again.getText().toString());
		assertTrue(again.isEnabled());
		// The toast count is taken before the retry, so exactly one more toast shows that the
		// second tap started another download, which failed again.
		final int told = ShadowToast.shownToastCount();
		again.performClick();
		ScreensSupport.waitFor(() -> ShadowToast.shownToastCount() > told);
		assertEquals("tried again", told + 1, ShadowToast.shownToastCount());

		ListView list = (ListView) store.findViewById(R.id.list);
		store.onItemClick(list, row(store, 2), 2, 2);
		Intent open = shadowOf(store).getNextStartedActivity();
		assertEquals(PlusStoreDetailActivity.class.getName(), open.getComponent().getClassName());

		final PlusStoreDetailActivity detail = Robolectric.buildActivity(PlusStoreDetailActivity.class, open).setup().get();
		assertEquals("Maps", ((android.widget.TextView) detail.findViewById(R.id.soft_name)).getText().toString());
		assertEquals("Maps for your messages",
				((android.widget.TextView) detail.findViewById(R.id.detail)).getText().toString());
		final Button action = detail.actionButton;
		// The button shows the update label; the assertion message records the installed and
		// offered versions.
		assertEquals("installed 4, offered 5", text(R.string.plusstore_update), action.getText().toString());
		// the polling started with the screen ends by itself, so a tap may start it again
		ScreensSupport.waitFor(() -> detail.progressTimer == null);
		action.performClick();
		// the file is missing on the server: the download fails, is told of, and is offered again
		ScreensSupport.waitFor(() -> detail.progressTimer == null);
		assertEquals("Maps could not be downloaded", ShadowToast.getTextOfLatestToast());
		assertEquals(text(R.string.plusstore_update), action.getText().toString());
		assertTrue(action.isEnabled());
		int toasts = ShadowToast.shownToastCount();
		action.performClick();
		// Waits for the retry's polling to end before counting its failure toast.
		ScreensSupport.waitFor(() -> detail.progressTimer == null);
		assertEquals("tried again", toasts + 1, ShadowToast.shownToastCount());
	}
}
