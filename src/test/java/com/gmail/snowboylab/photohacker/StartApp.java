package com.gmail.snowboylab.photohacker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app under Robolectric as its host would: launches the splash, lets it hand over to
 * MainActivity and prints what that shows. With -Dphoto=FILE it answers MainActivity's gallery
 * request with that file. Run: mvn test -Dtest=StartApp [-Dphoto=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Activity splash = Robolectric.buildActivity(MySplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("Splash finished: " + splash.isFinishing() + ", started " + next.getComponent().getShortClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ImageView renderer = main.glView.imageView;
		System.out.println("MainActivity shows " + main.getTitle() + " ver." + renderer.app_var
				+ ", view " + renderer.view_width + "x" + renderer.view_height
				+ ", action bar: " + (main.getActionBar() != null));
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		StringBuilder titles = new StringBuilder("Menu:");
		for (int i = 0; i < menu.size(); i++) titles.append(i == 0 ? " " : ", ").append(menu.getItem(i).getTitle());
		System.out.println(titles);
		String photo = System.getProperty("photo");
		if (photo != null && !photo.isEmpty()) {
			shadowOf(main).clickMenuItem(R.id.menu_open);
			Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
			shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
			System.out.println(renderer.bitmap_Available
					? "Loaded " + photo + ": " + renderer.bitmap_width + "x" + renderer.bitmap_height + " pixels, drawn at " + renderer.bw + "x" + renderer.bh
					: "Not loaded: " + photo);
		}
	}
}
