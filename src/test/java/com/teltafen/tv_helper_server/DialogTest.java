/*
 * Robolectric test that opens both dialogs on a bare Activity and checks that each is showing with
 * its view built. For TransprentDialog the text view is reached through its getter; for
 * ClearDialog the image button must already carry a drawable. ClearDialog is given the platform
 * dialog theme as its second argument.
 */
package com.teltafen.tv_helper_server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

	@Test
	public void bothDialogsOpenWithTheirViews() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		TransprentDialog transparent = new TransprentDialog(activity);
		transparent.show();
		assertTrue(transparent.isShowing());
		assertNotNull(transparent.getTv_show());

		ClearDialog clear = new ClearDialog(activity, android.R.style.Theme_Dialog);
		clear.show();
		assertTrue(clear.isShowing());
		assertNotNull(((ImageButton) clear.findViewById(R.id.ib_contents)).getDrawable());
	}
}
