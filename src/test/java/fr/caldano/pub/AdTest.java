/*
 * Tests the ad module: the home ad's picture shown in a dialog, a tap on it opening the ad link,
 * the dialog closing after the ad's duration, launch-time ads turned off with showAd still
 * working, and how Pub reads its duration and missing keys.
 */
package fr.caldano.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.caldano.AppsPanel;
import fr.caldano.SdkTestCase;
import fr.caldano.test.DemoAppsPanelActivity;

import org.json.JSONObject;
import org.junit.Test;

public class AdTest extends SdkTestCase {

	@Test
	public void pictureShowsForTheAdsDurationAndATapOpensTheAdsLink() {
		DemoAppsPanelActivity activity = launch().get();
		ImageView[] picture = new ImageView[1];
		await("ad shown", () -> (picture[0] = shownPicture()) != null);
		// 96 is the height of the demo data's ad bitmap.
		assertEquals(96, ((BitmapDrawable) picture[0].getDrawable()).getBitmap().getHeight());

		picture[0].performClick();
		// The tap starts an activity whose data is the ad's url.
		assertEquals("http://demo.sdkhost.example/promo", shadowOf(activity).getNextStartedActivity().getDataString());
		// 5100 ms is just past the 5000 ms that the demo ad's duration of '5' gives.
		idle(5100);
		assertNull("closed after its 5 s", shownPicture());
	}

	@Test
	public void disabledAtLaunchItIsShownOnlyOnDemand() {
		// Called before launch, so startup never requests pubhome.
		AppsPanel.getInstance().disableAdOnLaunching(true);
		DemoAppsPanelActivity activity = launch().get();
		awaitCall("apns");
		idle(1000);
		assertTrue(server.received("pubhome").isEmpty());

		AppsPanel.getInstance().showAd(activity);
		await("ad shown on demand", () -> shownPicture() != null);
	}

	@Test
	public void durationIsReadInSecondsWithADefaultAndMissingKeysLeaveTheRestUnset() throws Exception {
		// duration '5' is in seconds: 5 × 1000 = 5000 ms.
		assertEquals(5000, new Pub(new JSONObject("{id_pub:1,url:u,picture_iphone:p,picture_ipad:q,isbackground:'1',httporimg:IMG,duration:'5'}")).getDuration());
		Pub noDuration = new Pub(new JSONObject("{id_pub:1,url:u,picture_iphone:p,picture_ipad:q,isbackground:'1',httporimg:IMG,duration:''}"));
		// An empty duration gives the default of 2000 ms.
		assertEquals(2000, noDuration.getDuration());
		assertTrue(noDuration.getRestore());
		// Without the picture keys, url is still read but type and duration stay unset although
		// httporimg and duration are present, so reading stops at the first missing key.
		Pub noPicture = new Pub(new JSONObject("{id_pub:1,url:u,httporimg:IMG,duration:'5'}"));
		assertEquals("u", noPicture.getUrl());
		assertNull(noPicture.getImgUrl());
		assertNull(noPicture.getType());
		assertEquals(0, noPicture.getDuration());
	}

	/**
	 * The ad dialog is the showing non-alert dialog whose content's first child holds an ImageView
	 * with a bitmap as its own first child; this returns null until the bitmap is set.
	 */
	private static ImageView shownPicture() {
		for (Dialog dialog : shownDialogs()) {
			if (!(dialog instanceof AlertDialog) && dialog.isShowing()
					&& dialog.getWindow().findViewById(android.R.id.content) instanceof ViewGroup) {
				ViewGroup content = dialog.getWindow().findViewById(android.R.id.content);
				if (content.getChildAt(0) instanceof ViewGroup && ((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ImageView) {
					ImageView picture = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
					if (picture.getDrawable() instanceof BitmapDrawable) {
						return picture;
					}
				}
			}
		}
		return null;
	}
}
