package com.gmail.snowboylab.photohacker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The edits and the floating piece, from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class EditMenuTest {
	private static boolean bluish(int color) {
		return Color.blue(color) > Color.red(color);
	}

	@Test
	public void removeRunsBehindAProgressDialogThatBackCannotClose() throws Exception {
		MainActivity activity = App.startWithPhoto();
		App.paint(activity, 44, 50, 45, 70, 45);
		shadowOf(activity).clickMenuItem(R.id.menu_remove);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof MyProgressDialog && progress.isShowing());
		App.await(progress);
		assertTrue(bluish(activity.imageView.bmp_base.getPixel(60, 45)));
		assertEquals(App.BLUE, activity.imageView.bmp_base.getPixel(5, 5));

		progress.show();
		App.pressBack(progress);
		assertTrue(progress.isShowing());
	}

	@Test
	public void cutLiftsThePieceWhichFollowsADragAndPastesThere() throws Exception {
		MainActivity activity = App.startWithPhoto();
		ImageView iv = activity.imageView;
		// The device draws the main screen before any edit.
		activity.maskIconView.draw(new Canvas(Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		App.paint(activity, 44, 50, 45, 70, 45);
		App.edit(activity, R.id.menu_cut);
		assertTrue(iv.mask_ope);
		assertEquals(activity.glView.MASK_OPE, activity.glView.MODE2);
		assertNotNull(activity.maskIconView.bitmap);
		assertEquals(App.RED, iv.bmp_mask.getPixel(iv.bmp_mask.getWidth() / 2, iv.bmp_mask.getHeight() / 2));
		assertTrue(bluish(iv.bmp_base.getPixel(60, 45)));

		App.touch(activity, 60, 45, 70, 45, 80, 45, 90, 45, 100, 45);
		App.edit(activity, R.id.menu_paste);
		assertEquals(App.RED, iv.bmp_base.getPixel(100, 45));
		assertTrue(bluish(iv.bmp_base.getPixel(60, 45)));

		shadowOf(activity).clickMenuItem(R.id.menu_paint);
		assertFalse(iv.mask_ope);
		assertNull(activity.maskIconView.bitmap);
	}

	@Test
	public void editsSayWhatIsMissing() throws Exception {
		MainActivity activity = App.startWithPhoto();
		App.edit(activity, R.id.menu_remove);
		assertEquals("Paint the area first", ShadowToast.getTextOfLatestToast());
		App.edit(activity, R.id.menu_paste);
		assertEquals("Cut or copy a piece first", ShadowToast.getTextOfLatestToast());
	}
}
