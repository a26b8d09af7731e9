/*
 * A themed progress dialog that the Back key cannot dismiss.
 */
package com.gmail.snowboylab.photohacker;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

public class MyProgressDialog extends Dialog{
	public MyProgressDialog(Context context){
		super(context, R.style.Theme_CustomProgressDialog);			//スタイルの設定
		setContentView(R.layout.custom_progress_dialog);						//xmlレイアウトの設定
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		// Back
		case KeyEvent.KEYCODE_BACK:
			ret = false;
			break;
		}
		// Back returns false without reaching super, so the dialog's default back handling never
		// runs; other keys pass through normally.
		return ret ? super.onKeyDown(keyCode, event) : false;
	  }

}
