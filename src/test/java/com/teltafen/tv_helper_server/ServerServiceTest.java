/*
 * Starts ServerService and drives it with real HTTP GETs, where the action parameter selects the
 * command and the answer comes back as UTF-8 text or raw bytes. Each test first installs three
 * fake apps through TvBox. Effects are read back from Robolectric shadows: killed packages,
 * started activities and toasts. Toasts appear off the test thread, so awaitToast polls while
 * idling the main looper. Downloads need box.runStartedServices, because Robolectric only records
 * services the app starts.
 */
package com.teltafen.tv_helper_server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tvbox.TvBox;

/** Real HTTP requests, as the phone sends them, to ServerService on port 7070. */
@RunWith(RobolectricTestRunner.class)
public class ServerServiceTest {
	private static final String TIANQI = "%E5%A4%A9%E6%B0%94"; // 天气, as the phone encodes it
	private Application app;
	private final TvBox box = new TvBox();

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Two system apps and one user app are installed, so the app list can be checked for which
		// of them it includes.
		TvBox.install(app, "com.box.player", "高清播放器", true);
		TvBox.install(app, "com.box.settings", "设置", true);
		TvBox.install(app, "com.example.weather", "天气", false);
		// The service is created and started before every test; after that the tests reach it only
		// over HTTP.
		Robolectric.buildService(ServerService.class).create().startCommand(0, 1);
	}

	private static byte[] bytes(String query) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:7070/?" + query).openStream()) {
			return in.readAllBytes();
		}
	}

	private static String get(String query) throws Exception {
		return new String(bytes(query), StandardCharsets.UTF_8);
	}

	/**
	 * Waits, turning the main looper, until the toasts shown meet the condition (at most 5 s);
	 * then no thread may be left running to show them.
	 */
	private static void awaitToast(String what, BooleanSupplier shown) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !shown.getAsBoolean();) {
			assertTrue("no toast " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the toast has appeared, no thread may still be running code of RemoteHelper's
		// nested or anonymous classes.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				assertFalse("a thread left by toast " + what, frame.getClassName().startsWith(RemoteHelper.class.getName() + "$"));
			}
		}
	}

	private static void assertToast(String text) throws InterruptedException {
		awaitToast(text, () -> ShadowToast.showedToast(text));
	}

	@Test
	public void memoryActionsKillOtherAppsOnlyAndAnswerTheMemoryLeft() throws Exception {
		ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
				"com.example.weather", 2, new String[] { "com.example.weather" });
		ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), 1, new String[] { app.getPackageName() });
		shadowOf(activityManager).setProcesses(Arrays.asList(other, self));
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// The 5 extra bytes show that the answer truncates to whole megabytes rather than
		// rounding.
		memory.availMem = 300L * 1024 * 1024 + 5;
		shadowOf(activityManager).setMemoryInfo(memory);

		assertEquals("300", get("action=clearMemory"));
		// Only the other app's package is killed; this app's own process in the list is skipped.
		assertEquals("com.example.weather", shadowOf(activityManager).getBackgroundPackage());
		assertEquals("300", get("action=getMemory"));

		assertEquals("300", get("action=clearOK"));
		awaitToast("with a picture", () -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getLatestToast().getView() instanceof ImageView);
	}

	@Test
	public void appListIconAndLauncher() throws Exception {
		// The expected list contains the player and weather apps, both with appType 0, but not the
		// settings app, although the player and settings apps were both installed as system apps.
		assertEquals("[{\"appName\":\"高清播放器\",\"packageName\":\"com.box.player\",\"appType\":0},"
				+ "{\"appName\":\"天气\",\"packageName\":\"com.example.weather\",\"appType\":0}]",
				get("action=getAppList"));

		ByteBuffer png = ByteBuffer.wrap(bytes("action=getIcon&packageName=com.example.weather"));
		// The bytes must begin with the PNG signature; the IHDR width and height at offsets 16 and
		// 20 show a 90x90 image, although TvBox installs 48x48 icons.
		assertEquals(0x89504E47, png.getInt(0));
		assertEquals(90, png.getInt(16));
		assertEquals(90, png.getInt(20));
		// An unknown package gives an empty body rather than an error.
		assertEquals(0, bytes("action=getIcon&packageName=com.example.gone").length);

		assertEquals("true", get("action=launcher&packageName=com.example.weather"));
		assertEquals("com.example.weather/.MainActivity",
				shadowOf(app).getNextStartedActivity().getComponent().flattenToShortString());
	}

	@Test
	public void installStateActions() throws Exception {
		assertEquals("hasInstall", get("action=hasInstall&packageName=com.example.weather"));
		assertEquals("stillInstall", get("action=hasInstall&packageName=com.example.gone"));
		// uninstall answers false while the package is installed, and true once it is gone, which
		// also shows the success toast.
		assertEquals("false", get("action=uninstall&packageName=com.example.weather"));
		assertEquals("true", get("action=uninstall&packageName=com.example.gone"));
		assertToast("卸载成功！");
		assertEquals("true", get("action=installSuccess&appName=" + TIANQI));
		assertToast("天气-安装成功");
	}

	@Test
	public void downloadSavesTheFileOnceWhileItRunsAndReportsItsProgress() throws Exception {
		byte[] apk = new byte[200_000];
		// The fixed seed makes the file contents repeatable, and 200 000 bytes is large enough to
		// report several progress steps.
		new java.util.Random(7).nextBytes(apk);
		CountDownLatch rest = new CountDownLatch(1);
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler sends the first 1000 bytes, then holds the rest until the latch opens, which
		// keeps the download in progress while the second request arrives.
		files.createContext("/weather.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk, 0, 1000);
			exchange.getResponseBody().flush();
			try {
				rest.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.getResponseBody().write(apk, 1000, apk.length - 1000);
			exchange.close();
		});
		files.start();
		try {
			String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/weather.apk";
			// A file that is not downloaded yet answers -2.
			assertEquals("-2", get("action=hasDownload&fileName=" + url));

			assertEquals("true", get("action=download&downloadUrl=" + url + "&appName=" + TIANQI));
			assertToast("天气-正在下载！");
			box.runStartedServices();
			assertEquals("true", get("action=download&downloadUrl=" + url + "&appName=" + TIANQI));
			box.runStartedServices();
			// threadList is static and outlives the test, but the random port makes this URL
			// unique, so exactly one entry shows the duplicate request started no second download.
			assertEquals(1, DownLoadService.threadList.stream().filter(t -> t.getUrl().equals(url)).count());
			rest.countDown();
			String progress;
			// Progress is polled until the answer is hasDownload; every answer before that must be
			// a percentage from 0 to 100, within 10 s.
			for (long end = System.currentTimeMillis() + 10_000; !(progress = get("action=hasDownload&fileName=" + url))
					.equals("hasDownload");) {
				int percent = Integer.parseInt(progress);
				assertTrue(progress, percent >= 0 && percent <= 100 && System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
			// The file is saved in the app's files directory under the last segment of the URL.
			assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "weather.apk").toPath()));
			assertToast("开始下载！");
			assertToast("安装成功");

			assertEquals("true", get("action=download&downloadUrl=" + url + "&appName=" + TIANQI));
			box.runStartedServices();
			// After the first download has finished, the same URL is accepted again and adds a
			// second entry.
			assertEquals(2, DownLoadService.threadList.stream().filter(t -> t.getUrl().equals(url)).count());
			DownloadThread again = DownLoadService.threadList.get(DownLoadService.threadList.size() - 1).getChildThread();
			again.join(10_000);
			assertTrue("downloaded again", again.isFinish());
		} finally {
			files.stop(0);
		}
	}

	@Test
	public void installerAndUninstallScreensOpenForTheGivenFileAndPackage() {
		assertTrue(RemoteHelper.installNormal(app, "weather.apk"));
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(new File(app.getFilesDir(), "weather.apk")), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());

		RemoteHelper.uninstallApp(app, "com.example.weather");
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:com.example.weather"), uninstall.getData());
	}
}
