/*
 * Displays a bitmap centered on a black view, scaled to fit 80% of the view. onDraw records the
 * view's size into width and height, and setBitmap fits each new bitmap to that recorded size, so
 * a bitmap should be set only after the view has been drawn once. clearBitmap recycles the bitmap
 * and stops the drawing.
 */
package com.gmail.snowboylab.photohacker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

//画像を表示するView
public class MaskIconView  extends View{

	//変数定義
	private int CENTER_X;								//中心点
	private int CENTER_Y;
	public int Radius = 100;							//半径
	public int A = 100, R = 0, G = 255, B = 0;			//アルファ値、色
	public int width = 0, height = 0;					//Viewサイズ変数
	public int bmp_width = 0, bmp_height = 0;			//Bitmapサイズ変数
	public Bitmap bitmap = null;						//アイコンBitmap


	//コンストラクタ
	@SuppressWarnings("deprecation")
	public MaskIconView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);				//ビューの背景色は黒に
		Radius = 10;									//円の半径を10
	}

	//Bitmap画像の保存
	public void setBitmap(Bitmap bmp)
	{
		// A copy at the source's own size, before fitting.
		bmp_width = bmp.getWidth();
		bmp_height = bmp.getHeight();
		bitmap = Bitmap.createScaledBitmap(bmp, bmp_width, bmp_height, false) ;
		
		// Bitmapサイズをリサイズ処理
		// Viewの幅・高さに合わせる
		float newWidth = 0;
		float newHeight = 0;
		// Before the first draw, width and height are still 0, so the target size becomes 0, which
		// createScaledBitmap rejects.
		float width_tmp = (int)(width * 0.8f);
		float height_tmp = (int)(height * 0.8f);
		// The aspect ratio is kept: a portrait bitmap fills 80% of the height, and anything else,
		// squares included, fills 80% of the width; e.g. a 500x1000 view with a 1000x500 bitmap
		// takes the width branch, ratio 400/1000 = 0.4, giving 400x200.
		if(bmp_width < bmp_height){
			float ratio = height_tmp / (float)bmp_height;
			newWidth = bmp_width * ratio;
			newHeight = height_tmp;
			bitmap = Bitmap.createScaledBitmap(bitmap, (int)newWidth, (int)newHeight, false);
		}else{
			float ratio = width_tmp / (float)bmp_width;
			newWidth = width_tmp;
			newHeight = bmp_height * ratio;
			bitmap = Bitmap.createScaledBitmap(bitmap, (int)newWidth, (int)newHeight, false);
		}
		// The fields now hold the fitted size, not the source size.
		bmp_width = bitmap.getWidth();
		bmp_height = bitmap.getHeight();
	}

	//Bitmap画像の削除
	public void clearBitmap()
	{
		if(bitmap != null)
			bitmap.recycle();
		bitmap = null;
	}

	//描画処理
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		//Viewサイズの取得
		width = this.getWidth();
		height = this.getHeight();

		if(bitmap != null)
		{
			// 画面中心座標を求める
			CENTER_X = width / 2;
			CENTER_Y = height / 2;

			//中心座標に移動
			canvas.translate(CENTER_X, CENTER_Y);

			//Bitmap幅高さ取得
			Rect rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();
			//中心座標に描画
			Rect rect = new Rect(-bw/2, -bh/2, bw/2, bh/2);		
			// The destination is centered on the translated origin; for odd sizes integer halving
			// drops a pixel, e.g. a bw of 401 spans -200..200.
			canvas.drawBitmap(bitmap, rectSrc, rect, null);					//bitmap描画（画像を画面の真ん中に描画）
		}
	}
}
