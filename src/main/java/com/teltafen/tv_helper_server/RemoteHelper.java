/*
 * Static helpers the server calls to work with the device's apps. They list installed apps and
 * encode the list as JSON with Gson, and turn an icon into a 90×90 bitmap and PNG bytes. They also
 * launch, install or uninstall a package, start downloads through DownLoadService and read
 * progress from its shared thread list. Toasts can be shown from any thread by posting to the main
 * looper.
 */
package com.teltafen.tv_helper_server;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 远程控制工具类
 */
public class RemoteHelper {
	/**
	 * App labels are matched with contains() against this whole string, so a label matches if it
	 * appears anywhere in it, whatever the separators.
	 */
	private static final String systemAppStr = "公版桌面,淘宝彩票，视频购物，帐号，天猫超市，聚划算，水电煤，多屏互动，"
			+ "会员认证，应用游戏中心，话费冲值，家庭监控，成长乐园，高清播放器，云相册";
	private static final String  filterAppStr = "全家盒市场，";

	/**
	 * 获取安装应用集合
	 * 
	 * @param context
	 * @return
	 */
	public static List<AppInfo> getAppList(Context context) {
		List<AppInfo> appList = new ArrayList<AppInfo>();
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
		for (int i = 0; i < packageInfos.size(); i++) {
			PackageInfo packageInfo = packageInfos.get(i);
			// 过滤系统应用
			boolean isUserApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
			// 过滤自己的应用
			boolean isNotSelf = !context.getPackageName().equals(packageInfo.packageName);
			// User apps other than this one are appended in list order. Listed system apps are
			// inserted at index 0, so they come first, in reverse of their discovery order.
			if (isUserApp & isNotSelf) {
				AppInfo appInfo = new AppInfo();
				String appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
				appInfo.setAppName(appName);
				appInfo.setPackageName(packageInfo.packageName);
				appInfo.setAppType(0);
				appList.add(appInfo);
			}
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				AppInfo appInfo = new AppInfo();
				String appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
				if (systemAppStr.contains(appName)) {
					appInfo.setAppName(appName);
					appInfo.setPackageName(packageInfo.packageName);
					appInfo.setAppType(0);
					appList.add(0, appInfo);
				}
			}
		}
		return appList;
	}

	/**
	 * 获取应用图标
	 * 
	 * @param context
	 * @param pkg_name
	 * @return
	 */
	public static Bitmap getAppIcon(Context context, String pkg_name) {
		PackageManager mPackageManager = context.getPackageManager();
		ApplicationInfo apk_info = new ApplicationInfo();
		Bitmap bitmap = null;
		try {
			// A missing package is caught and leaves the result null. Any icon found is scaled to
			// 90 by 90 pixels.
			apk_info = mPackageManager.getApplicationInfo(pkg_name, PackageManager.GET_META_DATA);
			Drawable icon = mPackageManager.getApplicationIcon(apk_info);
			Log.i("t=", "成功获得图片");
			bitmap = compressImage(drawableToBitmap(icon));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 把集合转换为json字符串
	 * 
	 * @param list
	 * @return
	 */
	public static String listToJson(List<AppInfo> list) {
		Gson gson = new Gson();
		String jsonString = gson.toJson(list);
		Log.i("t=", "已生成JSON串");
		return jsonString;
	}

	/**
	 * drawable转换为bitmap
	 * 
	 * @param drawable
	 * @return
	 */
	private static Bitmap drawableToBitmap(Drawable drawable)

	{
		// Drawables that aren't opaque get ARGB_8888 to keep alpha. Opaque ones use RGB_565, which
		// takes half the memory per pixel.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable
				.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 图片转stream
	 * 
	 * @param bm
	 * @param quality
	 * @return
	 */
	public static InputStream Bitmap2InputStream(Bitmap bm, int quality) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so compress ignores the quality value here.
		bm.compress(Bitmap.CompressFormat.PNG, quality, baos);
		InputStream is = new ByteArrayInputStream(baos.toByteArray());
		return is;
	}

	/**
	 * Bitmap　－－＞　bytes
	 * 
	 * @param bm
	 * @return
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * 启动应用
	 * 
	 * @param context
	 * @param packageName
	 */
	public static void launchApp(Context context, String packageName) {
		try {
			Log.e("t=", "packageName=" + packageName);
			PackageManager mPackageManager = context.getPackageManager();
			// getLaunchIntentForPackage returns null for a package with no launcher entry or one
			// that is not installed. startActivity then throws, and the exception is only logged.
			Intent intentJump = mPackageManager.getLaunchIntentForPackage(packageName);
			context.startActivity(intentJump);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 启动下载线程
	 * 
	 * @param context
	 * @param appUrl
	 */
	public static void multiDownload(Context context, String appUrl) {
		Intent intent = new Intent(context, DownLoadService.class);
		intent.putExtra("appUrl", appUrl);
		// The service skips URLs that already have a live download thread.
		context.startService(intent);
	}

	/**
	 * 卸载程序
	 */
	public static void uninstallApp(Context context, String packageName) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_DELETE);
		// NEW_TASK is needed because this may be called from a non-activity context such as a
		// service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("package:" + packageName));
		context.startActivity(intent);
	}

	/**
	 * 判断是否安装
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean hasInstall(Context context, String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for an absent package, which lands in
			// the catch and yields false.
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName, 0);
			if (pinfo != null) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 判断是否在下载
	 * 
	 * @param context
	 * @param downloadUrl
	 * @return
	 */
	public static int checkDownload(Context context, String downloadUrl) {
		// Returns -1 when the thread is finished and a 0–100 percentage while it runs with a known
		// length. It returns -2 when no thread matches, the length isn't positive, or anything
		// throws.
		DownloadThread threadNow = null;
		try {
			for (ThreadInfo threadInfo : DownLoadService.threadList) {
				Log.i("t=", (threadInfo.getUrl() + "----" + downloadUrl));
				// The loop doesn't stop at a match, so the last entry for the URL wins. Since
				// entries are appended, that is the newest thread.
				if (threadInfo.getUrl().equals(downloadUrl)) {
					threadNow = threadInfo.getChildThread();
				}
			}
			if (threadNow != null) {
				if (threadNow.isFinish()) {
					return -1;
				} else if (threadNow.getFileLength() > 0) {
					// Integer percentage from the byte counts, e.g. 512 of 2048 bytes gives
					// 512*100/2048 = 25.
					return Integer.parseInt((threadNow.getDownLength() * 100 / threadNow.getFileLength()) + "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -2;
	}

	/**
	 * 弹出清理成功框（有图表）
	 * 
	 * @param context
	 */
	public static void showClearResult(final Context context) {
		// Posting to the main looper lets callers on worker threads show a Toast, which needs a
		// looper thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Log.i("log", "run");
				ImageView image = new ImageView(context);
				image.setImageResource(R.drawable.clear_ok);
				// A Toast with a custom view shows the clear_ok image centered instead of text.
				Toast to = new Toast(context);
				to.setGravity(Gravity.CENTER, 0, 0);
				to.setDuration(Toast.LENGTH_LONG);
				to.setView(image);
				to.show();
			}
		});
	}

	/**
	 * 弹出Toast
	 * 
	 * @param context
	 * @param hint
	 */
	public static void toast(final Context context, final String hint) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Log.i("log", "run");
				Toast.makeText(context, hint, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static Boolean installNormal(Context context, String apkName) {
		boolean result = false;

		try {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("android.intent.action.VIEW");
			// The APK is expected in the app's files directory, where DownloadThread writes it
			// with MODE_WORLD_READABLE.
			intent.setDataAndType(Uri.fromFile(new File(context.getFilesDir() + "/" + apkName)),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
			// True only means the installer screen was started, not that installation succeeded.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();

		}

		return result;

	}
	
	/**
	 * 图片压缩
	 * @param image
	 * @return
	 */
	private static Bitmap compressImage(Bitmap image) {
		int width =90;
		int height = 90;
        // Scaling to a fixed 90 by 90 ignores the aspect ratio, e.g. a 192 by 144 icon is squeezed
        // horizontally.
        Bitmap bitmapOrg = Bitmap.createScaledBitmap(image, width, height, true);
        return bitmapOrg;
    }

}
