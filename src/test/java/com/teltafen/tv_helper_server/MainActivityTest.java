/*
 * Robolectric tests of MainActivity. The first finds the Timer thread that setup creates, waits
 * for five picture changes in the ImageSwitcher while idling the main looper, and recognises each
 * picture by its top-left pixel. It expects the four introduce pictures in cyclic order from
 * whichever comes first, about seven seconds apart, and the timer thread must end once the screen
 * is destroyed. The second checks which key presses start ServerService, and checks the analytics
 * calls logged by the MobclickAgent stub.
 */
package com.teltafen.tv_helper_server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * This assumes a BitmapDrawable, and the four introduce pictures must differ in that one pixel
	 * to be told apart.
	 */
	private static int colourOf(Drawable picture) {
		return ((BitmapDrawable) picture).getBitmap().getPixel(0, 0);
	}

	/** Turns the main looper until the switcher takes a new picture (at most 10 s); answers its colour. */
	private static int nextPicture(ImageSwitcher switcher) throws InterruptedException {
		// ImageSwitcher alternates between two ImageViews, so both are recorded and a new drawable
		// in either one counts.
		Drawable[] before = { ((ImageView) switcher.getChildAt(0)).getDrawable(),
				((ImageView) switcher.getChildAt(1)).getDrawable() };
		for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			// The timer's work reaches the switcher through the main looper, so without idling no
			// picture would ever change here.
			shadowOf(Looper.getMainLooper()).idle();
			for (int child = 0; child < 2; child++) {
				Drawable picture = ((ImageView) switcher.getChildAt(child)).getDrawable();
				if (picture != null && picture != before[child]) {
					return colourOf(picture);
				}
			}
		}
		fail("no new picture within 10 s");
		// This is never reached because fail throws; the return only satisfies the compiler.
		return 0;
	}

	@Test
	public void switcherTurnsThroughTheFourPicturesEachPeriodUntilDestroyed() throws InterruptedException {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		// Threads that existed before setup are excluded, so the thread found is the one this
		// activity started; get() throws if no new thread named Timer- appeared.
		Thread timer = Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> !before.contains(thread) && thread.getName().startsWith("Timer-")).findFirst().get();
		ImageSwitcher switcher = screen.get().findViewById(R.id.is_introduce);
		int[] pictures = new int[4];
		for (int i = 0; i < 4; i++) {
			// Adding i relies on introduce01 to introduce04 having consecutive resource ids.
			pictures[i] = colourOf(RuntimeEnvironment.getApplication().getDrawable(R.drawable.introduce01 + i));
		}
		int[] shown = new int[5];
		shown[0] = nextPicture(switcher);
		// Timing starts at the first change, so the loop measures four whole intervals; for
		// example, 29 s across them gives a period of 7250 ms.
		long start = System.currentTimeMillis();
		for (int turn = 1; turn < 5; turn++) {
			shown[turn] = nextPicture(switcher);
		}
		long period = (System.currentTimeMillis() - start) / 4;
		int first = 0;
		// The first picture may be any of the four, so the expected sequence is rotated to start
		// there; if shown[0] matches none, the index runs past 3 and throws.
		while (pictures[first] != shown[0]) {
			first++;
		}
		int[] expected = new int[5];
		for (int turn = 0; turn < 5; turn++) {
			expected[turn] = pictures[(first + turn) % 4];
		}
		assertArrayEquals(expected, shown);
		assertTrue("period " + period, period > 6500 && period < 8000);

		screen.destroy();
		// join waits at most one second, so the thread ends only if destroying the screen stopped
		// the timer.
		timer.join(1000);
		assertFalse("the timer outlives the screen", timer.isAlive());
	}

	/** The service that LauncherReceiver started last, once the pending broadcasts are delivered. */
	private static String startedService(ShadowApplication box) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = box.getNextStartedService();
		// getNextStartedService removes what it returns, so null means no service was started
		// since the previous check.
		return started == null ? null : started.getComponent().getClassName();
	}

	private static String analytics() {
		StringBuilder calls = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
			calls.append(item.msg).append(';');
		}
		return calls.toString();
	}

	@Test
	public void resumeAndBackWakeServerServiceAndReportToAnalytics() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication box = shadowOf(app);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(ServerService.class.getName(), startedService(box));

		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ServerService.class.getName(), startedService(box));
		controller.get().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// MENU must start nothing, while BACK above starts ServerService again.
		assertEquals(null, startedService(box));

		controller.pause();
		String name = MainActivity.class.getName();
		// Setup resumes the activity once and pause adds one onPause, so exactly these two log
		// lines are expected, in order.
		assertEquals("onResume " + name + ";onPause " + name + ";", analytics());
	}
}
