package com.gmail.snowboylab.photohacker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What each edit of the native library does to the photo, run from the menu on paint laid with touches. */
@RunWith(RobolectricTestRunner.class)
public class ImageEditTest {
	private int pixel(MainActivity activity, int x, int y) {
		return activity.imageView.bmp_base.getPixel(x, y);
	}

	@Test
	public void greyTurnsOnlyThePaintedAreaGrey() throws Exception {
		MainActivity activity = App.startWithPhoto();
		App.paint(activity, 10, 45, 45, 55, 45);
		App.edit(activity, R.id.menu_grey);
		int grey = pixel(activity, 50, 45);
		assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
		assertEquals(App.RED, pixel(activity, 70, 45));
		assertEquals(App.BLUE, pixel(activity, 5, 5));
	}

	@Test
	public void blurMixesColoursOnlyInThePaintedArea() throws Exception {
		MainActivity activity = App.startWithPhoto();
		App.paint(activity, 10, 30, 45, 50, 45);
		App.edit(activity, R.id.menu_blur);
		int edge = pixel(activity, 41, 45);
		assertTrue(Color.red(edge) < 200 && Color.blue(edge) > 40);
		assertEquals(App.RED, pixel(activity, 70, 45));
	}

	@Test
	public void invertInvertsTheWholePhoto() throws Exception {
		MainActivity activity = App.startWithPhoto();
		App.paint(activity, 10, 60, 45, 62, 45);
		App.edit(activity, R.id.menu_invert);
		assertEquals(Color.rgb(215, 215, 55), pixel(activity, 5, 5));
		assertEquals(Color.rgb(55, 215, 215), pixel(activity, 70, 45));
	}

	@Test
	public void copyLiftsThePaintedPixelsAndLeavesThePhoto() throws Exception {
		MainActivity activity = App.startWithPhoto();
		App.paint(activity, 44, 50, 45, 70, 45);
		App.edit(activity, R.id.menu_copy);
		Bitmap piece = activity.imageView.bmp_mask;
		assertEquals(activity.imageView.MASK, activity.imageView.MODE);
		assertEquals(App.RED, piece.getPixel(piece.getWidth() / 2, piece.getHeight() / 2));
		assertEquals(0, Color.alpha(piece.getPixel(0, 0)));
		assertEquals(App.RED, pixel(activity, 60, 45));
	}

	@Test
	public void selectFitsThePaintToTheObject() throws Exception {
		MainActivity activity = App.startWithPhoto();
		App.paint(activity, 36, 30, 45, 60, 45);
		assertTrue(App.paintAlpha(activity.imageView, 20, 45) > 0);
		assertEquals(0, App.paintAlpha(activity.imageView, 76, 32));
		App.edit(activity, R.id.menu_select);
		assertEquals(0, App.paintAlpha(activity.imageView, 20, 45));
		assertTrue(App.paintAlpha(activity.imageView, 76, 32) > 0);
	}

	@Test
	public void blendPutsThePieceInPlaceWithTheColoursOfItsNewSurroundings() throws Exception {
		// Blue left half with a red 20x20 square, green right half.
		Bitmap photo = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		photo.eraseColor(App.BLUE);
		Canvas canvas = new Canvas(photo);
		Paint paint = new Paint();
		paint.setColor(Color.rgb(40, 200, 40));
		canvas.drawRect(60, 0, 120, 90, paint);
		paint.setColor(App.RED);
		canvas.drawRect(15, 35, 35, 55, paint);
		MainActivity activity = App.start();
		App.open(activity, Uri.fromFile(App.save(photo, "halves.png")));

		App.paint(activity, 30, 20, 45, 30, 45);
		App.edit(activity, R.id.menu_copy);
		// The piece starts at the middle of the view; dragged 30 pixels right it lies on green.
		App.touch(activity, 60, 45, 70, 45, 80, 45, 90, 45);
		App.edit(activity, R.id.menu_blend);

		int centre = pixel(activity, 90, 45);
		int ring = pixel(activity, 77, 45);
		assertTrue(Color.red(centre) > 150);
		assertTrue(Color.green(ring) > Color.blue(ring));
	}
}
