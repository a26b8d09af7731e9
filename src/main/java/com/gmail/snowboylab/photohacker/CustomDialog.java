/*
 * A plain Dialog that applies the custom progress-dialog theme and shows the custom_dialog layout
 * when constructed.
 */
package com.gmail.snowboylab.photohacker;

import android.app.Dialog;
import android.content.Context;

public class CustomDialog extends Dialog{
	public CustomDialog(Context context){
		super(context, R.style.Theme_CustomProgressDialog);			//スタイルの設定
		setContentView(R.layout.custom_dialog);						//xmlレイアウトの設定
	}

}
