/*
 * Starts MainActivity under Robolectric with a folder and a file in the emulated external storage,
 * checks that its list shows them with + and . prefixes and that LocalAccess is the default
 * access, then clicks About and builds the About screen from the intent that the click started.
 */
package com.telranix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import access.BaseAccess;
import access.LocalAccess;

// The start: the main screen lists the local root, and its button opens About. Prints both screens.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsListsAndOpensAbout() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		new File(root, "Music").mkdirs();
		new File(root, "notes.txt").createNewFile();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity is expected to put itself in the static activity field when it is created.
		assertEquals(main, MainActivity.activity);
		assertEquals(LocalAccess.class, BaseAccess.defaultAccess.getClass());
		ListView list = main.findViewById(R.id.fileList);
		System.out.println("Main screen:");
		for (int i = 0; i < list.getCount(); i++)
			System.out.println("  " + list.getItemAtPosition(i));
		// The folder comes first, then the file.
		assertEquals("+Music", list.getItemAtPosition(0));
		assertEquals(".notes.txt", list.getItemAtPosition(1));

		main.findViewById(R.id.btnAbout).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(about.class.getName(), next.getComponent().getClassName());
		// The captured intent is handed to buildActivity, so About starts as it would from the
		// click.
		about screen = Robolectric.buildActivity(about.class, next).setup().get();
		TextView text = screen.findViewById(R.id.appAbout);
		TextView update = screen.findViewById(R.id.appUpdate);
		System.out.println("About screen:\n  " + text.getText() + "\n  " + update.getText());
		assertEquals(main.getString(R.string.aboutContent), text.getText().toString());
	}
}
