package com.gmail.snowboylab.photohacker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Drives the real app as a user would: starts MainActivity, opens a photo made here, touches it, runs edits. */
final class App {
	static final int BLUE = Color.rgb(40, 40, 200);
	static final int RED = Color.rgb(200, 40, 40);

	/** A 120x90 blue photo with a red 40x30 square at (40, 30). */
	static Bitmap photo() {
		Bitmap bmp = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(BLUE);
		Paint red = new Paint();
		red.setColor(RED);
		new Canvas(bmp).drawRect(40, 30, 80, 60, red);
		return bmp;
	}

	static File save(Bitmap bmp, String name) throws IOException {
		File file = new File(System.getProperty("java.io.tmpdir"), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	static MainActivity startWithPhoto() throws IOException {
		MainActivity activity = start();
		open(activity, Uri.fromFile(save(photo(), "photo.png")));
		return activity;
	}

	/** Open from the menu, with uri as the gallery's answer; returns the gallery request. */
	static Intent open(MainActivity activity, Uri uri) {
		shadowOf(activity).clickMenuItem(R.id.menu_open);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
		return request;
	}

	/** Runs an edit from the menu and waits for its progress dialog to go. */
	static void edit(MainActivity activity, int menuId) throws InterruptedException {
		shadowOf(activity).clickMenuItem(menuId);
		await(ShadowDialog.getLatestDialog());
	}

	static void await(Dialog progress) throws InterruptedException {
		for (int i = 0; i < 2000 && progress.isShowing(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(progress instanceof MyProgressDialog && !progress.isShowing());
	}

	static void pressBack(Dialog dialog) {
		idle();
		// Keys reach a shown window through its decor view.
		dialog.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Where the centre of photo pixel (x, y), counted upright, shows on the view. */
	static float[] screen(ImageView iv, float x, float y) {
		return new float[] {iv.bx + (x + 0.5f) * iv.scale_bmp,
				iv.view_height - (iv.by + (iv.bitmap_height - y - 0.5f) * iv.scale_bmp)};
	}

	/** One finger down on the first photo pixel, moving through the others, up on the last. */
	static void touch(MainActivity activity, float... xy) {
		float[] p = null;
		for (int i = 0; i < xy.length; i += 2) {
			p = screen(activity.imageView, xy[i], xy[i + 1]);
			send(activity, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, p[0], p[1]);
		}
		send(activity, MotionEvent.ACTION_UP, p[0], p[1]);
	}

	/** Paints a stroke width photo pixels wide. */
	static void paint(MainActivity activity, float width, float... xy) {
		activity.imageView.lineWidth = Math.round(width * activity.imageView.scale_bmp);
		touch(activity, xy);
	}

	static void send(MainActivity activity, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		activity.glView.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Alpha of the paint layer over photo pixel (x, y), counted upright. */
	static int paintAlpha(ImageView iv, int x, int y) throws ReflectiveOperationException {
		Field layer = ImageView.class.getDeclaredField("bmp_paint_tmp");
		layer.setAccessible(true);
		return Color.alpha(((Bitmap) layer.get(iv)).getPixel(x, iv.bitmap_height - 1 - y));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
