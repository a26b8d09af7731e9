/*
 * Hosts the ImageView renderer in a GLSurfaceView that renders only on request, and turns touch
 * gestures into renderer state. MODE2 picks the tool: in OPE a one-finger drag pans and a pinch
 * scales the picture, in MASK_OPE one finger feeds touch points and a pinch scales the mask, and
 * in other modes one finger feeds touch points. MODE1 tracks the gesture phase. Each pan or pinch
 * is measured against base values set at its start and committed at its end, so gestures build on
 * each other.
 */
package com.gmail.snowboylab.photohacker;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class MyGLView extends GLSurfaceView {
	//基本4変数
	private float x0 = 0f ,y0 = 0f ;
	private float scale0 = 0.1f ,scale=0f;
	private float scale0_mask = 0.5f ,scale_mask=1f;	//scaleマスク用

	private final int SINGLE = 1;
	private final int DOUBLE = 2;
	
	//座標
	private float mx = 0f ,my=0f;
	float move_x0 ,move_y0;
	//拡縮
	float length0 = 0f ,length = 0, length0_mask = 0f ,length_mask = 0f , x_len = 0, y_len =0, x_len_mask, y_len_mask ;
	public boolean touch_on = false;
	int MODE1 = 0;
	int MODE2 = 2;
	final int ZOOM = 1;
	final int MOVE = 2;
	
	final int NONE = 0;
	final int OPE = 1;
	final int DRAW_LINE = 2;
	final int MASK_OPE = 3;
	
	ImageView imageView;

	public MyGLView(Context context) {
		super(context);

		//描画処理を行うRendererクラスの設定
		imageView = new ImageView();
		setRenderer(imageView);
		// setRenderMode is only allowed after setRenderer, so this order is required.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		scaleReset();

	}


	//デストロイ処理
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
	}

	//拡大縮小変更
	public void scaleReset0(){
		scale0 = imageView.scale_bmp1;
	}

	//拡大縮小変更
	public void scaleReset(){
		// Restores the starting zoom, makes it the base for the next pinch, and zeroes the pan
		// offset before requesting a redraw.
		imageView.scale_bmp = imageView.scale_bmp1*imageView.scale_bmp_ini;		//画像拡大時の初期値
		imageView.scale_bmp0 = imageView.scale_bmp;
		scale0 = imageView.scale_bmp;
		scale = imageView.scale_bmp;
		Log.i("","scale_bmp RendReset:"+imageView.scale_bmp);
		imageView.ZOOM = false;												//ZOOM無効
		imageView.move_x = 0;
		imageView.move_y = 0;
		imageView.moveReset();
		requestRender();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When touch_on is false the event is not consumed; returning true otherwise keeps the
		// following move and up events coming here.
		if(touch_on){
			switch( event.getAction() ){
			//////////////////						////ファーストタッチ			
			case MotionEvent.ACTION_DOWN:				
				MODE1 = MOVE;							//MODE1をMOVEに
				imageView.touch_move = false;						//imageviewのtouch_moveをfalseに
				x0 = event.getX(); 						//ファーストタッチの位置を保存
				y0 = event.getY();
				if(MODE2 == MASK_OPE){
					float tmp_x = event.getX();
					// Y is flipped to count up from the bottom of the view, as for every point
					// this class passes to the renderer.
					float tmp_y = (imageView.view_height-event.getY());
					imageView.mx_tmp = tmp_x;
					imageView.my_tmp = tmp_y;
				}
				break;					
				
				////////////////////
				//	タッチ終わり
			case MotionEvent.ACTION_UP:
				MODE1 = NONE;
				imageView.touch_move = false;
				// The pan offset reached becomes the base of the next drag, so a new drag
				// continues from it instead of jumping back.
				move_x0 = imageView.move_x;
				move_y0 = imageView.move_y;
				if(MODE2 == OPE){
					scale0 = scale;
					length0 = length;
				}else if(MODE2 == MASK_OPE){
					scale0_mask = scale_mask;
					length0_mask = length_mask;
					imageView.counter = 0;
					imageView.mx0 = imageView.mx;
					imageView.my0 = imageView.my;
					imageView.angle_mask_tmp = 0f;
				}
				break;
				
				////////////////////
				//	セカンドタッチ
			case MotionEvent.ACTION_POINTER_2_DOWN:			
				MODE1 = ZOOM;							//MODEL1をZOOMに
				imageView.touch_move = false;
				if(MODE2 == OPE){		
					imageView.ZOOM = true;
					// Pinch center and starting finger distance; e.g. fingers at (100,200) and
					// (300,200) give center (200,200) and length0 200.
					x0 = (event.getX(0)+event.getX(1))/2f;
					y0 = (event.getY(0)+event.getY(1))/2f;
					imageView.middle_x = (int)x0;
					imageView.middle_y = (int)y0;
					imageView.middle_x0 = (int)x0;
					imageView.middle_y0 = (int)y0;
					
					x_len=event.getX(0)-event.getX(1);
					y_len=event.getY(0)-event.getY(1);
					length0 = (float)Math.sqrt(x_len*x_len+y_len*y_len);
				}else if(MODE2 == MASK_OPE){
					x_len_mask=event.getX(0)-event.getX(1);
					y_len_mask=event.getY(0)-event.getY(1);
					length0_mask = (float)Math.sqrt(x_len_mask*x_len_mask+y_len_mask*y_len_mask);
				}
				
				break;
				
				
				////////////////////
				//マルチタッチ状態での処理
			case MotionEvent.ACTION_MOVE:			
				int pointCount = event.getPointerCount();
				
				
				switch( pointCount )
				{
					//////////////
					//Move
				case SINGLE:									
					if(MODE2 == OPE){
						switch(MODE1)
						{
						case ZOOM:
							// One finger remains after a pinch while MODE1 is still ZOOM, so the
							// reached scale becomes the base for a later pinch.
							scale0 = scale;	
							length0 = length;
							break;
	
						case MOVE:
							
							imageView.ZOOM = false;
							if(imageView.bw<=imageView.view_width){
								imageView.move_x = 0;
							}else{
								float tmp_mx = mx;
								// Dragging right lowers mx: with base 0, anchor 100 and the finger
								// at 130, the result is -30.
								mx=move_x0+(x0 - event.getX());

								// An offset beyond half the difference plus 50 px is refused and
								// the last value is kept; e.g. imageView.bw 1200 against
								// view_width 800 allows up to 250.
								if(Math.abs(mx)>Math.abs((imageView.bw-imageView.view_width)/2)+50){
									mx = tmp_mx;
								}
								imageView.move_x = (int)mx;
							}
							if(imageView.bh<=imageView.view_height){
								imageView.move_y = 0;
							}else{
								float tmp_my = my;
								my =move_y0+(y0 - event.getY());

								if(Math.abs(my)>Math.abs((imageView.bh-imageView.view_height)/2)+50){
									my = tmp_my;
								}
								imageView.move_y = (int)my;
							}
							break;							//	Move
						}
						break;
					}else if(MODE2 == MASK_OPE){									//マスク描画のとき、ここから
						imageView.touch_move = true;
						float tx = event.getX();
						float ty = (imageView.view_height-event.getY());
						imageView.setTouchXY(tx, ty);
						scale0_mask = scale_mask;	
						length0_mask = length_mask;
						break;														//マスク描画のとき、ここまで
					}else{														//通常描画のとき、ここから
						imageView.touch_move = true;
						float tx = event.getX();
						float ty = (imageView.view_height-event.getY());
						Log.i("","scale_bmp touch:Rend"+imageView.scale_bmp);
						imageView.setTouchXY(tx, ty);
						break;														//通常描画のとき、ここまで
					}
					//Drag
				case DOUBLE:											//OPE_DRAG		
					if(MODE2 == OPE && MODE1 == ZOOM){
						imageView.touch_move = false;
						x_len=event.getX(0)-event.getX(1);
						y_len=event.getY(0)-event.getY(1);
						length = (float)Math.sqrt(x_len*x_len+y_len*y_len);
						// The scale rises 0.005 per pixel of spread: with base 1.0, a start
						// distance of 200 and a current distance of 300, the result is 1.5, which
						// is then clamped to the renderer's limits.
						float dis = length0-length;
						scale = scale0-dis*0.005f;
						if(scale < imageView.scale_min){
							scale = imageView.scale_min;
						}else if(scale > imageView.scale_max){
							scale = imageView.scale_max;
						}
						imageView.scale_bmp = scale*imageView.scale_bmp_ini;
					}else if(MODE2 == MASK_OPE && MODE1 == ZOOM){
						x_len_mask=event.getX(0)-event.getX(1);
						y_len_mask=event.getY(0)-event.getY(1);
						length_mask = (float)Math.sqrt(x_len_mask*x_len_mask+y_len_mask*y_len_mask);
						float dis = length0_mask-length_mask;
						scale_mask = scale0_mask-dis*0.005f;
						// The mask uses the same rule with fixed limits of 0.1 to 10.
						if(scale_mask < 0.1f){
							scale_mask = 0.1f;
						}else if(scale_mask > 10f){
							scale_mask = 10f;
						}
						imageView.scale_mask = scale_mask;
					}
					break;											//OPE_DRAG_END
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				
				
				imageView.touch_move = false;
				if(MODE2 == MASK_OPE){
					imageView.counter=0;
					Log.i(" "," CANCEL");
				}
				MODE1 = NONE;
				break;
			
			}
			
			// In DRAW_LINE and MASK_OPE every event, including down, up and cancel, sends its
			// point to the renderer; in MASK_OPE a one-finger move is therefore sent twice.
			if(MODE2 == DRAW_LINE || MODE2 == MASK_OPE){
				float tx = event.getX();									//3D点のタッチ処理
				float ty = (imageView.view_height-event.getY());
				imageView.setTouchXY(tx, ty);
			}
			 
			// Release and cancel only update base values, so no redraw is requested for them.
			if ( event.getAction() != MotionEvent.ACTION_UP && event.getAction()!=MotionEvent.ACTION_CANCEL){
				requestRender();									//画像書き込みの処理をする（おそらく何か描き替えの処理をする）
			}
			return true;
		}
		return false;
	}
}
