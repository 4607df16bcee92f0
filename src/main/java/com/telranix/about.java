/*
 * Shows the about screen and runs the app's self-update check on static state shared with
 * MainActivity. An update task connects to the app link and compares the response's Last-Modified
 * hour with the installed versionCode. It then either reports no update, hands a newer version to
 * MainActivity, or downloads the APK and opens the system installer. Progress and results reach
 * the screen as numbered messages to updateHandler, which writes them into updateText. updateText
 * and appContext are set by onCreate, and clearing updateTask from anywhere stops a running
 * download.
 */
package com.telranix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.protocol.SignStore;
import app.protocol.SysUtils;

public class about extends Activity {
	public static ApkDownloadTask updateTask;
	public static TextView updateText;
	public static Context appContext;
	public static int progressTicks = 0;
	/**
	 * Each index j is at most i, and i is at most 4, so only the first five symbols are ever
	 * shown.
	 */
	public static String[] progressDots = new String[] { "①", "②", "③", "④", "⑤", "⑥" };
	/**
	 * Turns codes posted by the download task into text: 1001 animates progress, 1002 reports a
	 * launched install, 1003 reports the same version or an aborted download, and 1004 reports a
	 * failure. Messages are dropped while no about screen has set updateText.
	 */
	public static Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (updateText == null) {
				return;
			}
			String progress = "";
			String version = "";
			switch (msg.what) {
			case 1001:
				// Each tick adds one dot every 50 ticks, cycling through five lengths, and a
				// single dot blinks. For z=10, i=0 and (11%50)=11 ≤ 25, so "①" shows; for z=30,
				// 31>25, so nothing shows; for z=60, i=1, so "①②" shows.
				int z = progressTicks++;
				int i = z / 50 % 5;
				if (i != 0 || ((z + 1) % 50 <= 25)) {
					int j = 0;
					while (j <= i) {
						progress += progressDots[j];
						j++;
					}
				}
				updateText.setText(appContext.getString(R.string.msg_version_on_validating) + progress);
				break;
			case 1002:	
			case 1003:			
			case 1004:
				// Reloads the version fields, which are first set from the installed package,
				// before the label is built.
				if (msg.what==1003 || msg.what==1004) {
					isApkSameVersion("");
				}
				// With name "2.1" and code 15, the suffix is "(V2.1.15)"; with code 0 no suffix is
				// added.
				version = (remoteVersionCode != 0) ? "(V" + remoteVersionName + "." + Integer.toString(remoteVersionCode) + ")"
						: version;
				updateText.setText(appContext.getString(
					msg.what==1004 ? R.string.app_version_link_error
					: ( msg.what==1003 ? R.string.app_version_the_same
					: R.string.app_update) )
					+ version);
				// Resetting the counter and task lets the next click start a fresh check with the
				// animation starting at one dot.
				progressTicks = 0;
				updateTask = null;
				break;
			default:
				break;
			}
		}
	};
	public static String remoteVersionName = null;
	public static int remoteVersionCode = 0;
	public static boolean updateInProgress = false;

	/**
	 * Once updateInProgress is set, later calls with run false return at once, while run true
	 * always starts a new task. MainActivity.activity must already exist because it supplies the
	 * context and the link.
	 */
	public static void checkForUpdate(boolean run) {
		if (updateInProgress && !run) {
			return;
		}
		updateInProgress = true;
		updateTask = new ApkDownloadTask();
		updateTask.cancelRequested = !run; // when set, a newer version is only reported to the main activity
		updateTask.setContext(MainActivity.activity.getApplicationContext());
		updateTask.execute(MainActivity.appContext.getResources().getString(
				R.string.app_link));
	}
	/**
	 * The installed name and code are stored before the archive is read, so if reading the archive
	 * throws, the fields keep the installed version and false is returned.
	 */
	public static boolean isApkSameVersion(String filePath) {
		try {
			PackageManager pm = appContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), 0);
			remoteVersionCode = pi.versionCode;
			remoteVersionName = pi.versionName;
			PackageInfo fpi = pm.getPackageArchiveInfo(filePath, 0);
			remoteVersionCode = fpi.versionCode;
			remoteVersionName = fpi.versionName;
			if (remoteVersionCode == pi.versionCode) {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	/**
	 * Sets remoteVersionCode to the newer of the two numbers. A missing header or a parse failure
	 * lands in the catch and counts as not newer.
	 */
	public static boolean isRemoteNewer(HttpURLConnection cn){
		try {
			// The Z pattern letter accepts a numeric offset, so the literal zone name is turned
			// into +0000 first.
			String lastm = cn.getHeaderField("Last-Modified").replace("GMT","+0000");
			Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z",Locale.US).parse(lastm);
			// Packs the hour into a ten-digit yyyyMMddHH integer, which is compared directly with
			// versionCode, so version codes must use the same form.
			int newyymmddhh = SysUtils.parseIntSafe(new SimpleDateFormat("yyyyMMddHH",Locale.US).format(date));
			PackageInfo pi = MainActivity.appContext.getPackageManager().getPackageInfo(MainActivity.appContext.getPackageName(), 0);
			int appyymmddhh = pi.versionCode;
			boolean isRemoteNewer = newyymmddhh>appyymmddhh;
			newyymmddhh = !isRemoteNewer ? appyymmddhh: newyymmddhh; // Assume same version
			remoteVersionCode = newyymmddhh; //Use year-month-day-hour as version code
			remoteVersionName = pi.versionName;
			return isRemoteNewer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Clearing updateTask also stops a download in progress: the read loop ends and the partial
	 * file is removed.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		updateTask = null;
		finish();
	}
	public void onCreate(Bundle savedInstanceState) {
		// Set before anything else because updateHandler and isApkSameVersion read appContext.
		appContext = getApplicationContext();
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		TextView txt = (TextView) findViewById(R.id.appAbout);
		txt.setText(R.string.aboutContent);
		updateText = (TextView) findViewById(R.id.appUpdate);
		// The underline marks the update line as clickable.
		updateText.setPaintFlags(updateText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		updateText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					updateText.setText(getString(R.string.msg_version_on_validating));
					// A check already running is not restarted; only the label is reset.
					if (updateTask == null) {
						updateTask = new ApkDownloadTask();
						updateTask.setContext(getApplicationContext());
						updateTask.execute(getString(R.string.app_link));
					}
				}
				catch (Exception ex) {}
			}
		});
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	/**
	 * Does the network and file work in doInBackground, off the UI thread, and reports back only
	 * through handler messages.
	 */
	public static class ApkDownloadTask extends AsyncTask<String, Integer, Void> {
		public String updateLabel = MainActivity.activity.getResources().getString(R.string.app_update);
		public String checkingLabel = MainActivity.activity.getResources().getString(
				R.string.msg_version_on_validating);
		public boolean cancelRequested = false;
		public Context context;

		/**
		 * Must be called before execute, since the download folder and the installer launch both
		 * use this context.
		 */
		public void setContext(Context context) {
			this.context = context;
		}
		protected Void downloadApk(String... link) {
			try {
				URL url = new URL(link[0]);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(false);
				c.connect();
				// Reaching this point without an exception means the remote file is not newer, so
				// the check ends after posting 1003.
				if (!isRemoteNewer(c)){
					updateHandler.sendMessageDelayed(updateHandler.obtainMessage(1003, new Object()),150);
					c.disconnect();
					updateTask = null;
					return null;
				}
				// A background check only tells MainActivity with code 1010 and downloads nothing;
				// the flag is reset so the task does not skip a second time.
				if (cancelRequested){
					cancelRequested=false;
					c.disconnect();
					MainActivity.activity.handler.sendMessageDelayed(MainActivity.activity.handler.obtainMessage(1010, new Object()),150);
					updateTask = null;
					return null;
				}
				
				File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); // the app's own folder, not the shared Download folder
				folder.mkdirs();
				File file = new File(folder, "update.apk");
				String filePath = file.getPath();
				// Any earlier download is removed so the new data is not mixed with stale bytes.
				if (file.exists()) {
					file.delete();
				}
				FileOutputStream fos = new FileOutputStream(file);
				InputStream is = c.getInputStream();
				byte[] buffer = new byte[8192];
				int len1 = 0;
				// Each 8192-byte read posts a 1001 tick; the loop also stops early when another
				// part of the code clears updateTask.
				while ((len1 = is.read(buffer)) != -1 && updateTask != null) {
					fos.write(buffer, 0, len1); // write
					updateHandler.sendMessageDelayed(updateHandler.obtainMessage(1001, new Object()), 150);
				}
				fos.close();
				is.close();
				c.disconnect();
				// A cleared task means the user left, so the partial file is deleted and "same
				// version" is shown.
				if (updateTask == null) {
					updateHandler.sendMessageDelayed(updateHandler.obtainMessage(1003, new Object()), 150);
					new File(filePath).delete();
					return null;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The context is an application context rather than an activity, and starting an
				// activity from one requires a new task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
				SignStore.sendCrossRight("Apk.install");
				context.startActivity(intent);
				updateHandler.sendMessageDelayed(updateHandler.obtainMessage(1002, new Object()), 150);
			} catch (Exception e) {
				e.printStackTrace();
				updateHandler.sendMessageDelayed(updateHandler.obtainMessage(1004, new Object()), 150);
				Log.e(SysUtils.callerTrace(), "Update App error! " + e.getMessage());
			}
			// Clearing the shared task lets the next click or check start again.
			updateTask = null;
			return null;
		}
		@Override
		protected Void doInBackground(String... link) {
			return downloadApk(link);
		}
	}
}
