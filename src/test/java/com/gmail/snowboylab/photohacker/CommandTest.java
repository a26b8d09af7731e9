package com.gmail.snowboylab.photohacker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's commands, from its menu. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CommandTest {
	@Test
	public void openLoadsFileAndContentUrisAtTheQualitySettingAndRefusesANonPhoto() throws Exception {
		MainActivity activity = App.start();
		ImageView iv = activity.imageView;
		shadowOf(activity).clickMenuItem(R.id.menu_rotate);
		assertEquals("Open a photo first", ShadowToast.getTextOfLatestToast());

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(MyPreferenceActivity.QUALITY, "0.2").commit();
		Intent request = App.open(activity, Uri.fromFile(App.save(App.photo(), "photo.png")));
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());
		// To fit a fifth of the 320 pixel wide view, the file is decoded at half its size.
		assertEquals(60, iv.bitmap_width);
		assertTrue(activity.glView.touch_on);

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri content = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(content, () -> new ByteArrayInputStream(png.toByteArray()));
		App.open(activity, content);
		assertEquals(50, iv.bitmap_width);
		assertEquals(40, iv.bitmap_height);

		File text = new File(System.getProperty("java.io.tmpdir"), "note.txt");
		try (FileWriter out = new FileWriter(text)) {
			out.write("not a photo");
		}
		App.open(activity, Uri.fromFile(text));
		assertEquals("This file is not a photo", ShadowToast.getTextOfLatestToast());
		assertEquals(50, iv.bitmap_width);
	}

	@Test
	public void paintLaysPaintWhereTouchedTheEraserTakesItOffAndClearRemovesIt() throws Exception {
		MainActivity activity = App.startWithPhoto();
		ImageView iv = activity.imageView;
		App.paint(activity, 10, 20, 20, 40, 20);
		assertTrue(App.paintAlpha(iv, 30, 20) > 0);
		assertEquals(0, App.paintAlpha(iv, 30, 60));

		shadowOf(activity).clickMenuItem(R.id.menu_eraser);
		assertEquals(Color.WHITE, activity.maskSizeView.circle_color);
		App.touch(activity, 30, 20, 30, 20);
		assertEquals(0, App.paintAlpha(iv, 30, 20));
		assertTrue(App.paintAlpha(iv, 20, 20) > 0);

		shadowOf(activity).clickMenuItem(R.id.menu_clear);
		assertEquals(0, App.paintAlpha(iv, 20, 20));
	}

	@Test
	public void lineWidthDialogSetsTheBrushAndBackClosesIt() {
		MainActivity activity = App.start();
		shadowOf(activity).clickMenuItem(R.id.menu_line_width);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
		((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(30);
		assertEquals(30, activity.imageView.lineWidth);
		assertEquals(30, activity.maskSizeView.Radius);
		App.pressBack(dialog);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void pinchZoomsDragPansAndResetZoomRestores() throws Exception {
		MainActivity activity = App.startWithPhoto();
		ImageView iv = activity.imageView;
		int width = iv.bw;
		float scale = iv.scale_bmp;
		shadowOf(activity).clickMenuItem(R.id.menu_move);

		App.send(activity, MotionEvent.ACTION_DOWN, 110, 200);
		pinch(activity, MotionEvent.ACTION_POINTER_2_DOWN, 100);
		pinch(activity, MotionEvent.ACTION_MOVE, 300);
		App.send(activity, MotionEvent.ACTION_UP, 110, 200);
		assertTrue(iv.scale_bmp > scale);
		assertTrue(iv.bw > iv.view_width);

		int bx = iv.bx;
		App.send(activity, MotionEvent.ACTION_DOWN, 160, 200);
		App.send(activity, MotionEvent.ACTION_MOVE, 130, 200);
		App.send(activity, MotionEvent.ACTION_UP, 130, 200);
		assertEquals(30, iv.move_x);
		assertEquals(bx - 30, iv.bx);

		shadowOf(activity).clickMenuItem(R.id.menu_reset_zoom);
		assertEquals(scale, iv.scale_bmp, 0.0f);
		assertEquals(width, iv.bw);
		assertEquals(0, iv.move_x);
	}

	/** Two fingers on a line through the middle of the view, distance apart. */
	private void pinch(MainActivity activity, int action, float distance) {
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++) {
			ids[i].id = i;
			at[i].x = 160 + (i == 0 ? -distance : distance) / 2;
			at[i].y = 200;
		}
		MotionEvent event = MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		activity.glView.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void rotateSwapsWidthAndHeight() throws Exception {
		MainActivity activity = App.startWithPhoto();
		shadowOf(activity).clickMenuItem(R.id.menu_rotate);
		assertEquals(90, activity.imageView.bitmap_width);
		assertEquals(120, activity.imageView.bitmap_height);
	}

	@Test
	public void undoRestoresThePhotoBeforeTheLastEditOnce() throws Exception {
		MainActivity activity = App.startWithPhoto();
		App.paint(activity, 10, 20, 20, 40, 20);
		App.edit(activity, R.id.menu_invert);
		assertEquals(Color.rgb(215, 215, 55), activity.imageView.bmp_base.getPixel(5, 5));
		shadowOf(activity).clickMenuItem(R.id.menu_undo);
		assertEquals(App.BLUE, activity.imageView.bmp_base.getPixel(5, 5));
		shadowOf(activity).clickMenuItem(R.id.menu_undo);
		assertEquals("Nothing to undo", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveWritesAJpegOfThePhotoIntoTheSettingsFolderOrSaysItCouldNot() throws Exception {
		MainActivity activity = App.startWithPhoto();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(MyPreferenceActivity.FOLDER_NAME, "Saved").commit();
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		File saved = new File(activity.imageView.url_image);
		assertEquals("Saved: " + saved, ShadowToast.getTextOfLatestToast());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Saved"), saved.getParentFile());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved.getPath(), bounds);
		assertEquals("image/jpeg", bounds.outMimeType);
		assertEquals(120, bounds.outWidth);
		assertEquals(90, bounds.outHeight);

		// A file where the folder should be: nothing can be written, and the message says so.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Taken").createNewFile());
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(MyPreferenceActivity.FOLDER_NAME, "Taken").commit();
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		assertEquals("Could not save the photo", ShadowToast.getTextOfLatestToast());
	}
}
