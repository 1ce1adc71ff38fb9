package com.teltafen.tv_helper_server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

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
		TvBox.install(app, "com.box.player", "高清播放器", true);
		TvBox.install(app, "com.box.settings", "设置", true);
		TvBox.install(app, "com.example.weather", "天气", false);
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

	/** Waits, turning the main looper, until a toast with this text has been shown (at most 5 s). */
	private static void assertToast(String text) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !ShadowToast.showedToast(text);) {
			assertTrue("no toast " + text, System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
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
		memory.availMem = 300L * 1024 * 1024 + 5;
		shadowOf(activityManager).setMemoryInfo(memory);

		assertEquals("300", get("action=clearMemory"));
		assertEquals("com.example.weather", shadowOf(activityManager).getBackgroundPackage());
		assertEquals("300", get("action=getMemory"));

		assertEquals("300", get("action=clearOK"));
		for (long end = System.currentTimeMillis() + 5000; ShadowToast.getLatestToast() == null;) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		assertTrue(ShadowToast.getLatestToast().getView() instanceof ImageView);
	}
}
