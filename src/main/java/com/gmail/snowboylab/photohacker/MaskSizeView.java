/*
 * Previews a brush: a filled circle whose diameter is Radius, drawn in circle_color at the view's
 * center. When rect is false it sits over a full bg_color fill; when rect is true it sits over a
 * faint white rounded square reaching width pixels from the center on each side.
 */
package com.gmail.snowboylab.photohacker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

//マスクサイズを表示するView
public class MaskSizeView  extends View{

	//変数定義
	private int CENTER_X, CENTER_Y;					//中心点
	public boolean rect = false;					//長方形 or 円
	public boolean eraser = false;					//消し線 or 描き線
	public int Radius = 0;							//半径
	public int A = 150, R = 0, G = 0, B = 255;		//アルファ値、色
	public int width = 0;				//Viewサイズ変数
	public int bg_color = Color.WHITE;				//背景色
	/**
	 * Computed once from the initial channel values; later changes to those fields do not update
	 * it.
	 */
	public int circle_color = Color.argb(A, R, G, B);
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);		//Paint型mPaint

	//コンストラクタ
	public MaskSizeView(Context context) {
		super(context);
		setBackgroundColor(Color.GRAY);							//ビューの背景色はグレーに
		width = 150;							//幅を150
	}

	//描画処理
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// 画面中心座標を求める
		CENTER_X = this.getWidth() / 2;
		CENTER_Y = this.getHeight() / 2;
		
		//中心座標に移動
		canvas.translate(CENTER_X, CENTER_Y);

		if (rect) {
			RectF rectF = new RectF(-width,-width,width,width);
			mPaint.setColor(Color.argb(30, 255, 255,255)); 		//描画色の指定
			canvas.drawRoundRect(rectF,20, 20, mPaint);
		} else {
			canvas.drawColor(bg_color);						//背景色の描画
		}
		mPaint.setColor(circle_color); 		//描画色の指定
		canvas.drawCircle(0, 0, Radius/2, mPaint);							//円描画
	}

	/**
	 * Swaps the fill and circle colors; nothing is invalidated, so the change shows on the next
	 * draw.
	 */
	public void changeColor() {
		int bg_color_tmp = bg_color;
		bg_color = circle_color;
		circle_color = bg_color_tmp;
	}

}
