/*
 * Sets up the app's screen. onCreate stores the activity and the application context in static
 * fields and makes a LocalAccess for the root "//". It then fills the list with the entries under
 * the external storage folder and hooks the button that opens about. Last, it starts an update
 * check whose result comes back to the handler as message 1010.
 */
package com.telranix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import access.BaseAccess;
import access.LocalAccess;

public class MainActivity extends Activity {
	public static MainActivity activity;
	public static Context appContext;
	public static Context m1;
	public Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// 1010: the background update check found a newer version
			if (msg.what == 1010) {
				Toast.makeText(appContext, getString(R.string.app_update_found) + " (V" + about.remoteVersionName + "."
						+ about.remoteVersionCode + ")", Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		appContext = m1 = getApplicationContext();
		// Made before the listing below, which goes through BaseAccess.defaultAccess and not
		// through this object.
		new LocalAccess("//", "//", "", "", false, true);
		setContentView(R.layout.main);
		ListView list = (ListView) findViewById(R.id.fileList);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				BaseAccess.defaultAccess.listChildren(Environment.getExternalStorageDirectory().getPath())));
		findViewById(R.id.btnAbout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, about.class));
			}
		});
		// Comes last, after appContext is set, because the handler's toast for message 1010 reads
		// it.
		about.checkForUpdate(false);
	}
}
