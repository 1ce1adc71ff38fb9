/*
 * Stand-in for the TV box itself, the host the app runs on. Robolectric only records the
 * services and activities an app starts; this box runs each service the app asks for, turns
 * the main looper, prints what the app starts and toasts, has the apps of stubs/box/apps.txt
 * installed and this machine's available memory as its own. Start it with
 * `mvn test -Dtest=TvBox` and stop it with Ctrl-C; the test command does not run it.
 */
package tvbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Toast;

import com.teltafen.tv_helper_server.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TvBox {
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	/** Installs an app with a launcher activity and an icon of its own colour. */
	public static void install(Context context, String packageName, String label, boolean system) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		var packageManager = shadowOf(context.getPackageManager());
		packageManager.installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
		packageManager.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(main, launcher);
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		// Unlike real app artwork, each icon here is one flat colour taken from the package name's
		// hash, so icons of different packages can be told apart.
		icon.eraseColor(0xFF000000 | packageName.hashCode());
		packageManager.setApplicationIcon(packageName, new BitmapDrawable(context.getResources(), icon));
	}

	/** Runs each service the app asked for since the last call, as Android would: created once, started with each intent. */
	@SuppressWarnings("unchecked")
	public void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = running.get(name);
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				running.put(name, service);
			}
			// Unlike Android, which numbers start ids per service, this box counts them across all
			// services, and each service runs on the calling thread.
			service.withIntent(intent).startCommand(0, ++startId);
			System.out.println("box: started service " + name);
		}
	}

	/** This machine's memory, from /proc/meminfo, as the box's. */
	private static void takeMachineMemory(Application app) throws Exception {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
			String[] field = line.split("\\s+");
			if (field[0].equals("MemTotal:")) {
				// /proc/meminfo gives values in kB, so they are multiplied by 1024 to get the
				// bytes MemoryInfo holds.
				memory.totalMem = Long.parseLong(field[1]) * 1024;
			} else if (field[0].equals("MemAvailable:")) {
				memory.availMem = Long.parseLong(field[1]) * 1024;
			}
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (String line : Files.readAllLines(Paths.get("stubs/box/apps.txt"))) {
			if (!line.startsWith("#") && !line.isBlank()) {
				String[] field = line.split("\\|");
				install(app, field[0], field[1], field[2].equals("system"));
			}
		}
		Robolectric.buildActivity(MainActivity.class).setup();
		System.out.println("box: MainActivity is on the screen; Ctrl-C stops the box");
		int toastsShown = 0;
		while (true) {
			takeMachineMemory(app);
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			Intent activity;
			while ((activity = shadowOf(app).getNextStartedActivity()) != null) {
				System.out.println("box: started activity " + activity);
			}
			List<Toast> toasts = shadowOf(app).getShownToasts();
			for (; toastsShown < toasts.size(); toastsShown++) {
				Toast toast = toasts.get(toastsShown);
				Object text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
				System.out.println("box: toast " + (text != null ? text : "showing " + toast.getView()));
			}
			Thread.sleep(100);
		}
	}
}
