package com.gmail.snowboylab.photohacker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashHandsOverToMainActivityAfter500ms() {
		long created = SystemClock.uptimeMillis();
		MySplashActivity splash = Robolectric.buildActivity(MySplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 499 - SystemClock.uptimeMillis()));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsShowTheFolderAndQualityAndTheirChanges() {
		MyPreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
		EditTextPreference folder = (EditTextPreference) settings.findPreference(MyPreferenceActivity.FOLDER_NAME);
		ListPreference quality = (ListPreference) settings.findPreference(MyPreferenceActivity.QUALITY);
		assertEquals("PhotoHacker", folder.getSummary());
		assertEquals("Normal", quality.getSummary());

		folder.setText("Edited");
		quality.setValue("0.8");
		App.idle();
		assertEquals("Edited", folder.getSummary());
		assertEquals("Large", quality.getSummary());
	}
}
