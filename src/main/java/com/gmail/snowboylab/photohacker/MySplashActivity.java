/*
 * Shows the splash layout for 500 ms, then opens MainActivity and finishes itself, so Back does
 * not return to the splash.
 */
package com.gmail.snowboylab.photohacker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

public class MySplashActivity extends Activity  {
	private View view;
	private Handler hdl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//タイトル非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must follow requestWindowFeature, because window features cannot be requested once
		// content is set.
		setContentView(R.layout.splash);

		// The Handler is created on the main thread, so the delayed runnable runs on the UI
		// thread.
		hdl = new Handler();

		hdl.postDelayed(new splashHandler(),500);
	}

	// Leaving before the 500 ms are up drops the hand-over.
	@Override
	protected void onDestroy() {
		hdl.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	class splashHandler implements Runnable {
		@Override
		public void run() {
			Intent intent = new Intent(getApplication(), MainActivity.class);
			startActivity(intent);
			MySplashActivity.this.finish();
		}
	}
}
