/*
 * Renders a photo editor's canvas with OpenGL ES 1.x and carries out its edits. Each frame, a
 * loaded photo, a touch-painted overlay and a movable, rotatable mask are uploaded one after
 * another into a single texture and drawn with glDrawTexiOES. Loading (setBitmap,
 * setBitmap_fromIS, rotateBitmap, reverseBitmap) fits the photo to the view and hands it to the
 * native library. It also builds bmp_show, a vertically flipped copy, plus the power-of-two padded
 * copies the uploads use. setTouchXY maps screen touches to bitmap coordinates and strokes them
 * into the overlay, and callCppFunction turns the painted area into native operations chosen by
 * int selectors, then rebuilds the shown bitmaps. onSurfaceChanged must run before any load, since
 * fitting and centering read view_width and view_height, and bmp_icon must be set before its first
 * call.
 */
package com.gmail.snowboylab.photohacker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * GLSurfaceView calls the Renderer methods on its render thread, while the other public methods
 * change the same fields; nothing here locks them.
 */
public class ImageView implements GLSurfaceView.Renderer
{
	static {
		// Runs once when the class is initialised; if the library cannot be loaded, the JVM throws
		// UnsatisfiedLinkError and the class is unusable.
		System.loadLibrary("photohacker");
	}

	/**
	 * Native entry points. This class only passes bitmaps and numbers to them: CppInit for the
	 * first image handed over, CppInitMask for later images and before each operation.
	 */
	private native void CppInit(Bitmap bmp);
	private native void CppInitMask(Bitmap bmp);
	private native void CppOnTouch(float xx, float yy);
	private native void CppCallFunction(Bitmap bmp, int n, int m);
	private native void CppSetColor(int r, int g, int b, int o);
	private native void CppUpdata(Bitmap bmp);
	private native void CppSetMaskXY(int xM, int yM, float th, float s, int id);
	public  native void CppSetID(int id);

	private Paint paint_aa = new Paint();

	/**
	 * Brush colour for painted strokes and for GCUT recolouring: alpha 170 over pure blue, so the
	 * photo stays visible under the paint.
	 */
	private final int mcA = 170;
	private final int mcR = 0;
	private final int mcG = 0;
	private final int mcB = 255;

	private int textureId;
	public int view_width;
	public int view_height;
	public int bitmap_width;
	public int bitmap_height;

	/**
	 * Passed unchanged as the third argument of the native GCUT call.
	 */
	private int yohaku = 1; //余白
	//Line
	public int lineWidth = 100;
	/**
	 * lineWidth is the brush width in screen pixels and is divided by scale_bmp to get bitmap
	 * pixels; lineWidth_ini is the value allReset restores.
	 */
	public int lineWidth_ini;

	//Scale
	public float scale_ini = 0.4f; // 0-1
	public float scale_min = 2.0f;
	public float scale_max = 10.f;
	/**
	 * Screen pixels per bitmap pixel. scale_bmp0 holds the value the last frame drew with, so
	 * onDrawFrame can detect a zoom step when ZOOM is set.
	 */
	public float scale_bmp  = 2.0f; //trans
	public float scale_bmp0 = 2.0f;
	public float scale_bmp1 = 2.0f; //zoom
	public float scale_bmp_ini  = 1.0f; //Size of First bitmap
	/**
	 * scale_mask scales the pasted or cloned mask. angle_mask_cpp is its rotation in degrees,
	 * wrapped back into 0..360 after each rotate step.
	 */
	public float scale_mask = 1.0f;
	private float angle_mask_cpp = 0.0f;
	/**
	 * bmp_base is the upright working image given to native code, and bmp_base0 is its undo
	 * snapshot. bmp_show is bmp_base flipped vertically for drawing.
	 */
	public Bitmap bmp_base=null;
	private Bitmap bmp_base0=null;
	public Bitmap bmp_bg0 = null;
	public Bitmap bmp_bg  = null;
	public Bitmap bmp_show = null;
	public Bitmap bmp_show0=null;
	public Bitmap bmp_paint = null;
	public Bitmap bmp_icon = null;

	/**
	 * bmp_paint_tmp is the power-of-two paint overlay that setTouchXY draws into through
	 * mask_canvas. bmp_paint is its image-sized crop used by operations.
	 */
	private Bitmap bmp_paint_tmp = null;
	private Bitmap bmp_show_tmp = null;
	public int bmp_mask_width = 1;
	public int bmp_mask_height = 1;
	public Bitmap bmp_mask;
	private Bitmap bmp_mask_show, bmp_mask_show0;

	/**
	 * bx and by are where the image texture is drawn this frame, and bx0 and by0 the centred
	 * position. move_x and move_y are the pan, subtracted from x and added to y.
	 */
	public int bx = 0;
	public int by = 0;
	public int bx0 = 0;
	public int by0 = 0;
	public int bw = 0;
	public int bh = 0;
	public int move_x = 0;
	public int move_y = 0;
	private int bh_ini = 0;
	private int bw_ini = 0;
	/**
	 * middle_x and middle_y are the focus point that zooming in keeps under the finger; middle_x0
	 * and middle_y0 pick the direction of the pan correction when zooming out.
	 */
	public int middle_x = 0;
	public int middle_y = 0;
	public int middle_x0 = 0;
	public int middle_y0 = 0;
	/**
	 * mask_x and mask_y are the screen top-left of the unrotated mask footprint; both zero means
	 * it was never placed. mask_cppX/Y feed native code, and mask_xx/yy are the bitmap position of
	 * the merge.
	 */
	private float mask_x = 0;
	private float mask_y = 0;
	private int mask_cppX = 0;
	private int mask_cppY = 0;
	private int mask_xx = 0;
	private int mask_yy = 0;
	/**
	 * Counts images given to native code; zero selects CppInit, any later value CppInitMask.
	 */
	private int bmp_counter = 0;
	public int mask_width;
	public int mask_height;
	public int mask_width0;
	public int mask_height0;
	/**
	 * Selects the overlay onDrawFrame draws after the image: NONE draws nothing, DRAW_LINE draws
	 * the paint layer, MASK draws the movable mask.
	 */
	public int MODE = 1;
	private final int NONE = 0;
	public final int DRAW_LINE=1;
	public final int MASK=2;
	public boolean mask_ope = false;
	public boolean touch_move = false;
	public boolean ZOOM = false;
	public boolean ERASER = false;
	public boolean bitmap_Available = false;
	private Paint paint_mask;
	private Paint mask_paint;
	/**
	 * Crop rectangles (x, y, width, height) inside padded textures. rect covers the image, rect_bg
	 * the full view and rect_bg0 a small corner of bmp_bg0.
	 */
	private int[] rect = new int[4];
	private int[] rect_bg = new int[4];
	private int[] rect_bg0 = new int[4];
	/**
	 * Vertical flip used for every bmp_base to bmp_show conversion; onSurfaceCreated and makeBG
	 * set it again to the same flip.
	 */
	private Matrix mat = new Matrix();
	private Matrix mat_mask = new Matrix();
	/**
	 * mx and my are the mask centre on screen, and mx0 and my0 the centre when the current drag
	 * began. mx_tmp and my_tmp, set from outside, are the touch the drag offset is measured from.
	 */
	public float mx = 0;
	public float my = 0;
	public float mx0 = 0;
	public float my0 = 0;
	private float maskR_width, maskR_height;
	public float mx_tmp0 = 0;
	public float my_tmp0 = 0;
	public float mx_tmp = 0;
	public float my_tmp = 0;
	/**
	 * touch_x and touch_y hold the latest raw touch. tx and ty hold the previous touch in bitmap
	 * coordinates, the start of the next stroke segment.
	 */
	private float touch_x;
	private float touch_y;
	private float circle_x, circle_y;
	private float tx;
	private float ty;
	/**
	 * Frames the touch has stayed inside the mask circle; dragging starts only on the third such
	 * frame, which filters out brief contacts.
	 */
	public int counter = 0;
	private Canvas mask_canvas;
	public float angle_mask_tmp = 0;
	private int pw_base = 0;
	private int ph_base = 0;
	private int pw_bitmap = 0;
	private int ph_bitmap = 0;
	private int pw_mask = 0;
	private int ph_mask = 0;
	private Canvas canvas_mask = new Canvas();
	/**
	 * Number of undo snapshots taken since the last undo. editCancel acts only while it is
	 * non-zero and then zeros it, so one snapshot is restored at most once.
	 */
	public int counter_cancel=0;
	public String url_image;
	private float baseWidth=0.0f;
	private float baseHeight=0.0f;
	
	/**
	 * Counts surface changes; only the first builds the background bitmaps.
	 */
	int sChange_counter=0;

	/**
	 * Crops of the image and paint around the painted area, made by getCraftBMP and written back
	 * by setCraftBMP. id_mask rises by one on each COPY or CUT and is passed to CppSetMaskXY.
	 */
	private Bitmap cBMP_base, cBMP_paint;
	private int id_mask = -1;

	/**
	 * Operation selectors for callCppFunction; FILTER_G, FILTER_B, IMPAINT, COPY and GCUT are also
	 * passed to native code. INVERT (0) matches no case and falls to the inner default branch.
	 */
	public final int IMPAINT=3;
	public final int CLONING=4;
	public final int COPY=5;
	public final int FILTER_G=1;
	public final int FILTER_B=2;
	public final int CUT=6;
	public final int GCUT=7;
	public final int INVERT=0;
	public final int PASTE=8;
	/**
	 * Crop rectangle kept between getCraftBMP and setCraftBMP. makeMask uses locals with the same
	 * names, not these fields.
	 */
	private int x_min=0;
	private int y_min=0;
	private int x_max=0;
	private int y_max=0;
	private int mask_wid=0;
	private int mask_hei=0;

	/**
	 * Last non-zero surface size; maskMoveReset centres the mask on it.
	 */
	int view_width0 = 0;
	int view_height0 = 0;
	
	public String app_var="";

	/**
	 * Background downscale factor: the startup backdrop behind a loaded image is drawn from a
	 * region 1/32 of the view size.
	 */
	float  bg_rate = 1.0f/32.0f;


	public ImageView(){
	}


	/**
	 * Returns a transparent width_p by height_p bitmap with bmp drawn at its top-left corner. The
	 * padding lets texImage2D accept sizes that are not powers of two, and the crop rect then
	 * shows only the real pixels.
	 */
	private Bitmap toPowerBitmap(Bitmap bmp, int width_p, int height_p){
		Bitmap bmp_power = null;
		try {
			bmp_power = Bitmap.createBitmap(width_p, height_p, Bitmap.Config.ARGB_8888); 
			Canvas canvas_tmp = new Canvas(bmp_power);
			canvas_tmp.drawColor(Color.argb(0, 0, 0, 0));
			canvas_tmp.drawBitmap(bmp, 0, 0, paint_aa);
		}catch (OutOfMemoryError e){
		}
		
		// When memory runs out, this falls back to a mutable copy at the original size, so the
		// caller may get a bitmap smaller than requested.
		if (bmp_power==null) bmp_power = bmp.copy(Bitmap.Config.ARGB_8888, true);
		return bmp_power;
	}

	/**
	 * Smallest power of two not below size, for sizes up to 2^30. For example 600 gives 1024, 512
	 * stays 512, and 0 or 1 give 1.
	 */
	private final int getPoweredSize( int size ) {
		int pow_size = 0x01;
		while( pow_size < size ) {
			pow_size <<= 1;
		}
		return pow_size;
	}

	/******************
	This will be called when the Canvas is created
	 ******************/
	public void onSurfaceCreated(GL10 gl, EGLConfig cfg) {
		paint_aa.setAntiAlias(true);
		gl.glClearColorx(0, 0, 0, 1);    

		gl.glShadeModel(GL10.GL_FLAT);

		// One texture object serves every layer: each draw re-uploads its bitmap into it with
		// texImage2D just before drawing.
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		textureId = textures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		// Clamp-to-edge keeps the sampler from wrapping to the opposite edge when a scaled layer
		// is drawn near its crop border.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);

		// Stored bitmaps are kept flipped vertically so that they come out upright when drawn, and
		// saveImage flips them back.
		mat.setScale(1.0f, -1.0f);
		
		lineWidth_ini = lineWidth;

		// The paints are made only once, here or in onSurfaceChanged, whichever runs first.
		if( paint_mask == null  || mask_paint == null) initPaint();
	}

	/******************
	This will be called when each frame is drawn
	 ******************/
	public void onDrawFrame(GL10 gl) {
		// The whole frame is cleared and every layer redrawn, because nothing persists between
		// frames.
		gl.glClearColor(0.5f, 0.5f, 0.f, 1.f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		// Set by a successful load; until then only the startup background is shown.
		if (this.bitmap_Available) {
			// The backdrop behind the image is the tiny bmp_bg0 region stretched over the whole
			// view, giving a smooth gradient blur.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, this.bmp_bg0, 0);
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, this.rect_bg0, 0);
			((GL11Ext)gl).glDrawTexiOES(0, 0, 0, view_width, view_height);

			// A zoom step recomputes the drawn size and centre, then adjusts the pan so that the
			// zoom feels anchored to the finger.
			if ((this.ZOOM) && (this.scale_bmp0 != this.scale_bmp)) 
			{
				// Records the zoom direction before scale_bmp0 is overwritten.
				boolean zoom_up = true;
				if (this.scale_bmp0 > this.scale_bmp) zoom_up = false;
				
				this.scale_bmp0 = this.scale_bmp;

				// Keeps the old size to measure how much the image grew or shrank.
				int bw0 = this.bw;
				int bh0 = this.bh;
				this.bw = ((int)(this.bitmap_width * this.scale_bmp));
				this.bh = ((int)(this.bitmap_height * this.scale_bmp));
				this.bx0 = (this.view_width / 2 - this.bw / 2);
				this.by0 = (this.view_height / 2 - this.bh / 2);
				int dis_x = Math.abs(bw0 - this.bw);
				int dis_y = Math.abs(bh0 - this.bh);
				// Zoom in: the pan grows by the size change times the focus offset from the view
				// centre. For example, with view width 1000, middle_x 750 and bw growing from 800
				// to 1000, move_x gains 200*0.25 = 50.
				if (zoom_up) {
					float x0=middle_x/(float)view_width;
					float y0=middle_y/(float)view_height;
					move_x=(int)(move_x + dis_x*(x0-0.5f));
					move_y=(int)(move_y + dis_y*(y0-0.5f));
				}else {

					// Zoom out: the focus is measured from the image's old drawn corner. Within 20
					// px of the old centre an axis is left alone; otherwise the pan moves by half
					// the size change, for example bw0 800 to 600 with the focus at 500 gives
					// move_x -= 100.
					float tx_tmp = middle_x0 - this.bx;
					float ty_tmp = middle_y0 - this.by;
					int buf = 20;

					if (tx_tmp >= bw0/2 + buf) { 
						move_x=(int)(move_x - dis_x*0.5f);
					}else if(tx_tmp < bw0/2 - buf) {
						move_x=(int)(move_x + dis_x*0.5f);
					}
					if (ty_tmp >= bh0/2 + buf) { 
						move_y=(int)(move_y + dis_y*0.5f);
					}else if(ty_tmp < bh0/2- buf) {
						move_y=(int)(move_y - dis_y*0.5f);
					}

					// Damps the pan by exp(1 - bw_ini/bw) - 1, capped at 1. At bw equal to bw_ini
					// it is 0, so the pan is zeroed and the image recentred; at twice bw_ini about
					// 0.65 of the pan is kept.
					float sX = (1.0f-bw_ini/(float)bw);
					float Exp = (float)(Math.exp(sX) - 1.0);
					if (Exp > 1.0f) Exp=1.0f;
					move_x=(int)(move_x*Exp);
					move_y=(int)(move_y*Exp);
					
				}
			}
			
			// The pan is applied every frame, zoomed or not, so changes to move_x and move_y made
			// elsewhere show on the next frame.
			this.bx = (this.bx0 - this.move_x);
			this.by = (this.by0 + this.move_y);

			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, this.bmp_show_tmp, 0);
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, this.rect, 0);
			((GL11Ext)gl).glDrawTexiOES(this.bx, this.by, 0, this.bw, this.bh);


			//Mask 
			this.maskR_width = (this.mask_width * this.scale_mask * this.scale_bmp);
			// maskR_width above and maskR_height here are the on-screen size of the unrotated
			// mask, which combines mask scale and image zoom.
			this.maskR_height = (this.mask_height * this.scale_mask * this.scale_bmp);


			switch (this.MODE) {
			case NONE:						
				break;
			case DRAW_LINE: //draw line
				// Creates the overlay lazily if no load or clearLine has made one yet; pw_bitmap
				// and ph_bitmap must already be positive.
				if (this.bmp_paint_tmp == null)this.bmp_paint_tmp = Bitmap.createBitmap(this.pw_bitmap, this.ph_bitmap, Bitmap.Config.ARGB_8888); 
				

				// Drawn with the same crop and placement as the image, so strokes line up with the
				// pixels they cover.
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, this.bmp_paint_tmp, 0);

				((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, this.rect, 0);
				((GL11Ext)gl).glDrawTexiOES(this.bx, this.by, 0, this.bw, this.bh);
				break;
			case MASK: // draw mask
				// The mask overlay is drawn only while mask_ope is set from outside.
				if(this.mask_ope) {
					Matrix matRotate = new Matrix();
					matRotate.postRotate(angle_mask_cpp);
					// The rotated mask is rebuilt from bmp_mask_show0 every frame. Rotation
					// enlarges the bitmap to the box that encloses the rotated rectangle.
					if(bmp_mask_show!=null)bmp_mask_show.recycle();
					bmp_mask_show = Bitmap.createBitmap(bmp_mask_show0, 0, 0, this.mask_width, this.mask_height, matRotate, true);
										
					
					// Rotated size; it equals the unrotated size at 0 degrees and is larger at
					// other angles.
					int mask_width_tmp = bmp_mask_show.getWidth();
					int mask_height_tmp = bmp_mask_show.getHeight();
					float maskR_width0 = (mask_width_tmp * this.scale_mask * this.scale_bmp);
					float maskR_height0 = (mask_height_tmp * this.scale_mask * this.scale_bmp);
					
					// These differences are zero or negative, and they are used below to keep the
					// larger rotated bitmap centred on the mask centre.
					float dis_width = maskR_width - maskR_width0;
					float dis_height = maskR_height - maskR_height0;

					// Distance from the touch to the mask centre decides between moving the mask
					// (inside) and rotating it (outside).
					float dis = (float)Math.sqrt((this.mx-this.touch_x)*(this.mx-this.touch_x) + (this.my-this.touch_y)*(this.my-this.touch_y)) ;

					// Half the diagonal of the scaled mask. For example, a 60x80 footprint gives a
					// 100 px diagonal and a radius of 50.
					float radius_mask = (float)Math.sqrt(this.maskR_width*this.maskR_width + this.maskR_height*this.maskR_height) /2.0f;
					if (dis <= radius_mask) { // Move -> mx, my					
						// The first two frames inside the circle only count, so the drag starts
						// from a settled touch.
						if (this.counter < 2) {
							this.counter += 1;
						}else{
							// The centre follows the finger by its offset from mx_tmp and my_tmp,
							// added to the centre saved when the drag began.
							this.mx = (this.mx0 + (this.touch_x - this.mx_tmp));
							this.my = (this.my0 + (this.touch_y - this.my_tmp));
						}	 
					}else {
						// Outside the circle the drag is reset and the touch angle around the
						// centre is tracked.
						this.counter = 0;
						this.mx0 = this.mx;
						this.my0 = this.my;
						float angle_mask_tmp0= this.angle_mask_tmp;
						this.angle_mask_tmp = ((float)Math.toDegrees(Math.atan2(
									this.touch_y - this.my, 
									this.touch_x - this.mx)));

						float dis_angle = angle_mask_tmp0 - this.angle_mask_tmp;
						// Rotates by three times the angle change, and only for small steps. From
						// 40 to 42 degrees gives dis_angle -2, so angle_mask_cpp += 6. Jumps of 10
						// degrees or more, such as atan2 wrapping at 180, are ignored, as is a
						// step whose previous angle is exactly 0.
						if (angle_mask_tmp0 != 0.0f && Math.abs(dis_angle) < 10.0f) { //rotate	
							angle_mask_cpp -= 3.0f * dis_angle;
							if (angle_mask_cpp <= 0.0f) {										
								angle_mask_cpp += 360.0f;
							} else if (angle_mask_cpp >= 360.0f) {
								angle_mask_cpp -= 360.0f;
							}
						}
					}

					// A mask never placed starts centred with no rotation or scale.
					if ((this.mask_x == 0 && this.mask_y == 0) ) {
						maskMoveReset();
					}
					// Top-left of the unrotated footprint, which is later converted to native
					// coordinates by callCppFunction.
					this.mask_x = (int)(this.mx - this.maskR_width/2);
					this.mask_y = (int)(this.my - this.maskR_height/2);
					
					// Shifts to the rotated bitmap's top-left so that both share a centre. For
					// example, with mask_x 200, width 100 and rotated width 141, the result is
					// (int)(200 - 20.5) = 179.
					int mask_x0 = (int)(mask_x + 0.5f * dis_width);
					int mask_y0 = (int)(mask_y + 0.5f * dis_height); 

					// Stores the bitmap position where CLONING and PASTE will merge the mask.
					getMaskXY(0,mask_x0, mask_y0);						
					// Centre of the mask in bitmap coordinates, that is (mx - bx) / scale_bmp. The
					// radius and stroke are divided by the same scale, so the overlay drawn at bw
					// by bh lands on the mask on screen.
					circle_x = this.mx - this.bx;
					circle_y = this.my - this.by;
					float vx = circle_x/this.scale_bmp - circle_x;
					float vy = circle_y/this.scale_bmp - circle_y;
					circle_x += vx;
					circle_y += vy;
					
					// A full padded-size bitmap is allocated and recycled on every frame, only to
					// carry the circle.
					Bitmap bmp_circle = Bitmap.createBitmap(this.pw_bitmap, this.ph_bitmap, Bitmap.Config.ARGB_8888); 
					
					this.canvas_mask.setBitmap(bmp_circle);
					this.paint_mask.setStyle(Paint.Style.FILL);
					this.paint_mask.setColor(Color.argb(80, 0, 0, 255));
					// A translucent fill (alpha 80) is followed by a stronger outline (alpha 150)
					// 10 screen pixels wide.
					this.canvas_mask.drawCircle(circle_x, circle_y, radius_mask/this.scale_bmp, paint_mask);
					this.paint_mask.setStrokeWidth(10.0f/this.scale_bmp);
					this.paint_mask.setStyle(Paint.Style.STROKE);
					this.paint_mask.setColor(Color.argb(150, 0, 0, 255));
					this.canvas_mask.drawCircle(circle_x, circle_y, radius_mask/this.scale_bmp, paint_mask);
					
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp_circle, 0);
					((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, this.rect, 0);
					((GL11Ext)gl).glDrawTexiOES(bx, by, 0, this.bw, this.bh);
					bmp_circle.recycle();
					
					

					// The rotated mask is padded for upload, and the crop rect selects its real
					// size.
					int m_width = bmp_mask_show.getWidth();
					int m_height= bmp_mask_show.getHeight();

					int[] rect_mask = new int[4];
					rect_mask[2] = m_width;
					rect_mask[3] = m_height;   
					
					int mSize_w = getPoweredSize( m_width );
					int mSize_h = getPoweredSize( m_height );
					
					Bitmap bmp_p = toPowerBitmap(this.bmp_mask_show, mSize_w, mSize_h);
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp_p, 0);
					((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect_mask, 0);
					((GL11Ext)gl).glDrawTexiOES(mask_x0, mask_y0, 0, (int)maskR_width0, (int)maskR_height0);

					bmp_p.recycle();

				}
				break;
			default:
				break;
			}
		}else{
			// Before any image is loaded, the full-resolution startup background fills the view.
			if (bmp_bg!=null){
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, this.bmp_bg, 0);
				((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, this.rect_bg, 0);
				((GL11Ext)gl).glDrawTexiOES(0, 0, 0, view_width, view_height);
			}
		}
	}


	/**
	 * Restores bmp_base from the snapshot callCppFunction takes before an edit, and returns false
	 * when there is nothing to undo. It then re-runs the same sizing, centring and bmp_show
	 * rebuild that a load performs, and clears the paint.
	 */
	public boolean editCancel() {
		if ( bmp_base0 == null || counter_cancel == 0) return false;
		counter_cancel = 0;
		
		if (bmp_base!=null)bmp_base.recycle();
		System.gc();
		
		// The snapshot is copied, not moved, so bmp_base0 stays intact; counter_cancel is already
		// zero, so a second call is refused.
		bmp_base = bmp_base0.copy(Bitmap.Config.ARGB_8888, true);
		
		// Native code is re-initialised with the restored pixels so its copy matches what is
		// shown.
		CppInitMask(bmp_base);
		bmp_counter += 1;

		bitmap_width = bmp_base.getWidth();
		bitmap_height = bmp_base.getHeight();		

		rect[0] = 0;
		rect[1] = 0;
		rect[2] = bitmap_width;
		rect[3] = bitmap_height;

		this.pw_bitmap = getPoweredSize( bitmap_width );
		this.ph_bitmap = getPoweredSize( bitmap_height );

		//set params
		this.bw = ((int)(this.bitmap_width * this.scale_bmp));
		this.bh = ((int)(this.bitmap_height * this.scale_bmp));
		this.bw_ini = bw;
		this.bh_ini = bh;
		this.bx0 = (this.view_width / 2 - this.bw / 2);
		this.by0 = (this.view_height / 2 - this.bh / 2);

		this.bx = this.bx0;
		this.by = this.by0;


		rect[0] = 0;
		rect[1] = 0;
		rect[2] = this.bitmap_width;
		rect[3] = this.bitmap_height;

		if( this.bmp_show != null ) this.bmp_show.recycle();
		this.bmp_show = null;
		this.bmp_show = Bitmap.createBitmap(bmp_base, 0, 0, this.bitmap_width, this.bitmap_height, this.mat, true); 

		this.bmp_show_tmp = toPowerBitmap(this.bmp_show, this.pw_bitmap, this.ph_bitmap);
		clearLine();
		return true;
	}


	/**
	 * Converts a screen point to bitmap pixels as (c - b) / scale_bmp. For example, cx 300 with bx
	 * 100 at scale 2 gives 100. t equal to 1 stores the result for native code, and any other t
	 * stores the merge position.
	 */
	public void getMaskXY(int t, float cx, float cy) {
		float tx_tmp = cx - this.bx;
		float ty_tmp = cy - this.by;
		float vx = (tx_tmp/this.scale_bmp) - tx_tmp;
		float vy = (ty_tmp/this.scale_bmp) - ty_tmp;
		tx_tmp += vx;
		ty_tmp += vy;
		if (t == 1) {
			this.mask_cppX = (int)tx_tmp;
			this.mask_cppY = (int)ty_tmp;
			Log.i("","cpp_XY:CALL:" + this.mask_cppX + " " + this.mask_cppY);
		}else{
			this.mask_xx = (int)tx_tmp;
			this.mask_yy = (int)ty_tmp;
		}
	}

	/******************
	Touch Event
	 ******************/
	public boolean setTouchXY(float cx, float cy) {
		// The raw touch is stored first, because onDrawFrame uses it for mask dragging even when
		// painting is not possible.
		this.touch_x = cx;
		this.touch_y = cy;

		Log.i("","scale_bmp touch:" + scale_bmp);

		// Returns false until initPaint and clearLine have created the brush and its canvas.
		if( this.mask_paint == null || this.mask_canvas == null) return false;
		// Keeps the on-screen brush width constant: lineWidth 100 at scale 2 strokes 50 bitmap
		// pixels.
		this.mask_paint.setStrokeWidth(lineWidth/this.scale_bmp);

		// Same screen-to-bitmap mapping as getMaskXY.
		float tx_tmp = cx - this.bx;
		float ty_tmp = cy - this.by;
		float vx = (tx_tmp/this.scale_bmp) - tx_tmp;
		float vy = (ty_tmp/this.scale_bmp) - ty_tmp;
		tx_tmp += vx;
		ty_tmp += vy;

		// The previous point is replaced on every call, even when nothing is drawn, so each
		// segment starts at the last reported touch.
		float tx0 = this.tx;
		float ty0 = this.ty;

		this.tx = tx_tmp;
		this.ty = ty_tmp;


		// Strokes are drawn only while touch_move is set; other modes only record the position.
		if (this.touch_move){
			switch (this.MODE) {
			case DRAW_LINE: //Paint 
				if(this.ERASER==false){
					mask_canvas.drawLine(tx0, ty0, tx, ty, mask_paint);
				}else {
					// The eraser stamps a dot of brush diameter. In eraser mode mask_paint is
					// transparent with SRC transfer, so the dot clears overlay pixels instead of
					// blending.
					mask_canvas.drawCircle(tx, ty, lineWidth/(this.scale_bmp*2.0f),mask_paint);
				}
				break;
			default:
				break;
			}
		}

		return true;
	}

	/**
	 * Returns a new mutable copy of bitmap_base with bitmap_child drawn at (cx, cy) in bitmap
	 * pixels. Neither input is recycled, so the caller still owns both.
	 */
	public Bitmap MergeBitmap(Bitmap bitmap_base, Bitmap bitmap_child, float cx, float cy, int ex) {

		Bitmap bmp = bitmap_base.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas  = new Canvas(bmp);

		Bitmap bmp_c = Bitmap.createBitmap(bitmap_child.getWidth(), bitmap_child.getHeight(), Bitmap.Config.ARGB_8888); 

		// Filters the child pixel by pixel. ex 0 keeps every pixel with any alpha, for soft edges;
		// any other ex keeps only fully opaque pixels. Everything else becomes transparent, so for
		// example alpha 128 survives only when ex is 0.
		for (int y=0; y < bitmap_child.getHeight(); y++){
			for (int x=0; x < bitmap_child.getWidth(); x++){
				int color = bitmap_child.getPixel(x, y);
				int a=Color.alpha(color);
				if (ex==0) {
					if ( a > 0 ) {
						bmp_c.setPixel(x, y, color);
					}else {
						bmp_c.setPixel(x, y, Color.argb(0, 0, 0, 0));
					}
				}else{
					if (a == 255) {
						bmp_c.setPixel(x, y, color);
					}else {
						bmp_c.setPixel(x, y, Color.argb(0, 0, 0, 0));
					}
				}
			}
		}
		canvas.drawBitmap(bitmap_base, 0,  0, paint_aa);
		canvas.drawBitmap(bmp_c, cx,  cy, paint_aa);

		bmp_c.recycle();

		return bmp;
	}

	/**
	 * Rebuilds a bitmap as a fresh mutable one by copying its pixels through a memory-mapped temp
	 * file on external storage. This lets the source be recycled before the new bitmap is
	 * allocated, so both never exist at once.
	 */
	private Bitmap convertToMutable(Bitmap imgIn) {
		try {
			File file = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "temp.tmp");
			// If the file cannot be opened or mapped, the exception is printed and the input
			// bitmap is returned as it was.
			RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
			int width = imgIn.getWidth();
			int height = imgIn.getHeight();
			Bitmap.Config type = imgIn.getConfig();
			FileChannel channel = randomAccessFile.getChannel();
			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE,
					0, imgIn.getRowBytes() * height);
			imgIn.copyPixelsToBuffer(map);
			imgIn.recycle();
			System.gc();
			// Bitmap.createBitmap with a size and config always returns a mutable bitmap, which is
			// why the pixels are rebuilt this way.
			imgIn = Bitmap.createBitmap(width, height, type);
			((Buffer) map).position(0);
			imgIn.copyPixelsFromBuffer(map);
			channel.close();
			randomAccessFile.close();
			file.delete();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imgIn;
	}

	/**
	 * Rotates bmp_base by rot degrees, or mirrors it left to right when rot is negative. It then
	 * reloads the result like a new image: fit, native init, sizing, bmp_show and cleared paint.
	 */
	public void rotateBitmap(int rot) {
		Matrix mat_tmp = new Matrix();
		// Any negative rot gives the same mirror, whatever its value.
		if (rot < 0) {
			mat_tmp.setScale(-1.0f, 1.0f);
		}else {
			mat_tmp.setRotate(rot);
		}

		int w1 = bmp_base.getWidth();
		int h1 = bmp_base.getHeight();
		// The pre-rotation bitmap is replaced here without being recycled.
		bmp_base = Bitmap.createBitmap(bmp_base, 0, 0, w1, h1, mat_tmp, true);

		float w = bmp_base.getWidth();
		float h = bmp_base.getHeight();	
		final float w0 = this.view_width * this.scale_ini; 
		final float h0 = this.view_height * this.scale_ini;

		// Fits the image into scale_ini of the view. With a 1000x1600 view the box is 400x640, and
		// a 2000x1000 image gives scale min(0.2, 0.64) = 0.2.
		float scale = Math.min( w0/w, h0/h);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		if ( scale < 1.0f) {
			bmp_base = Bitmap.createBitmap(bmp_base, 0, 0, (int)w, (int)h, matrix, true);
			this.scale_bmp_ini = 1.0f;
		}else {
			this.scale_bmp_ini = (scale);
			this.scale_bmp = (this.scale_bmp1 * this.scale_bmp_ini);
			this.scale_bmp0 = (this.scale_bmp1 * this.scale_bmp_ini);
		}
		System.gc();

		// The first image handed to native code uses CppInit; every later one uses CppInitMask.
		if(bmp_counter==0){
			CppInit(bmp_base);
		}else{
			CppInitMask(bmp_base);
		}
		bmp_counter += 1;

		bitmap_width = bmp_base.getWidth();
		bitmap_height = bmp_base.getHeight();		

		rect[0] = 0;
		rect[1] = 0;
		rect[2] = bitmap_width;
		rect[3] = bitmap_height;

		// The padded texture size comes from the new dimensions, so a 90-degree turn can change
		// both powers of two.
		this.pw_bitmap = getPoweredSize( bitmap_width );
		this.ph_bitmap = getPoweredSize( bitmap_height );

		//set params
		this.bw = ((int)(this.bitmap_width * this.scale_bmp));
		// The drawn size is bitmap size times zoom, and centring uses integer halves of view and
		// image.
		this.bh = ((int)(this.bitmap_height * this.scale_bmp));
		this.bw_ini = bw;
		this.bh_ini = bh;
		this.bx0 = (this.view_width / 2 - this.bw / 2);
		this.by0 = (this.view_height / 2 - this.bh / 2);

		this.bx = this.bx0;
		this.by = this.by0;


		rect[0] = 0;
		rect[1] = 0;
		rect[2] = this.bitmap_width;
		rect[3] = this.bitmap_height;

		if( this.bmp_show != null ) this.bmp_show.recycle();

		this.bmp_show = null;
		// bmp_show is rebuilt as the flipped copy, and its padded texture replaces bmp_show_tmp;
		// the old padded bitmap is not recycled here.
		this.bmp_show = Bitmap.createBitmap(bmp_base, 0, 0, this.bitmap_width, this.bitmap_height, this.mat, true); 

		this.bmp_show_tmp = toPowerBitmap(this.bmp_show, this.pw_bitmap, this.ph_bitmap);
		clearLine();
	}
	
	
	/**
	 * Flips bmp_base top to bottom and reloads it like a new image. The local mat shadows the
	 * field but is the same vertical flip, so bmp_show is built the usual way.
	 */
	public void reverseBitmap() {

		int w1 = bmp_base.getWidth();
		int h1 = bmp_base.getHeight();

		Matrix mat = new Matrix();
        mat.setScale(1.0f, -1.0f);
        Log.i(""," w1:" + w1 + " h1:" + h1);
		Bitmap bmp = Bitmap.createBitmap(bmp_base, 0, 0, w1, h1, mat, true);


		float w = bmp.getWidth();
		float h = bmp.getHeight();	
		final float w0 = this.view_width * this.scale_ini; 
		final float h0 = this.view_height * this.scale_ini;

		float scale = Math.min( w0/w, h0/h);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		if ( scale < 1.0f) {
			bmp = Bitmap.createBitmap(bmp, 0, 0, (int)w, (int)h, matrix, true);
			this.scale_bmp_ini = 1.0f;
		}else {
			this.scale_bmp_ini = (scale);
			this.scale_bmp = (this.scale_bmp1 * this.scale_bmp_ini);
			this.scale_bmp0 = (this.scale_bmp1 * this.scale_bmp_ini);
		}

		// The old base is released only after the flipped and fitted copy exists.
		if( this.bmp_base != null ) this.bmp_base.recycle();
		this.bmp_base = null;
		this.bmp_base = bmp.copy(Bitmap.Config.ARGB_8888, true);
		bmp.recycle();

		System.gc();

		if(bmp_counter==0){
			CppInit(bmp_base);
		}else{
			CppInitMask(bmp_base);
		}
		bmp_counter += 1;

		bitmap_width = bmp_base.getWidth();
		bitmap_height = bmp_base.getHeight();		

		rect[0] = 0;
		rect[1] = 0;
		rect[2] = bitmap_width;
		rect[3] = bitmap_height;

		this.pw_bitmap = getPoweredSize( bitmap_width );
		this.ph_bitmap = getPoweredSize( bitmap_height );

		//set params
		this.bw = ((int)(this.bitmap_width * this.scale_bmp));
		this.bh = ((int)(this.bitmap_height * this.scale_bmp));
		this.bw_ini = bw;
		this.bh_ini = bh;
		this.bx0 = (this.view_width / 2 - this.bw / 2);
		this.by0 = (this.view_height / 2 - this.bh / 2);

		this.bx = this.bx0;
		this.by = this.by0;


		rect[0] = 0;
		rect[1] = 0;
		rect[2] = this.bitmap_width;
		rect[3] = this.bitmap_height;

		if( this.bmp_show != null ) this.bmp_show.recycle();

		this.bmp_show = null;
		this.bmp_show = Bitmap.createBitmap(bmp_base, 0, 0, this.bitmap_width, this.bitmap_height, mat, true); 
		

		this.bmp_show_tmp = toPowerBitmap(this.bmp_show, this.pw_bitmap, this.ph_bitmap);
		clearLine();
	}
	

	/**
	 * Loads a photo into the editor, from _bmp when given, otherwise decoded from imagePath at a
	 * reduced sample size. Returns false when there is nothing to decode.
	 */
	public boolean setBitmap(String imagePath, Bitmap _bmp) 
	{
		boolean is_ok = false;
		Bitmap bmp_tmp =_bmp;

		final float w0 = this.view_width * this.scale_ini; 
		final float h0 = this.view_height * this.scale_ini;


		// A bounds-only decode first reads the size, so the full decode can subsample large files.
		if(bmp_tmp==null){
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, opt);

			final float w1 = opt.outWidth;
			final float h1 = opt.outHeight;
			// Sample size is one more than the whole ratio to the fit box on the worse axis. A
			// 4000x3000 file in a 400x640 box gives max(11, 5) = 11.
			float scaleW = (int)(w1/w0) + 1;
			float scaleH = (int)(h1/h0) + 1;
			int sampleSize = (int)Math.max(scaleW, scaleH);

			opt.inSampleSize = sampleSize;
			opt.inJustDecodeBounds = false;
			bmp_tmp = BitmapFactory.decodeFile(imagePath, opt);
		}

		// The old image stays in place when decoding fails.
		if (bmp_tmp == null) {
			return false; 
		} else {
			if (bmp_base != null) {
				bmp_base.recycle();
				bmp_base = null;
			}
			try {
				// A mutable ARGB_8888 copy is needed because native code and Canvas both write
				// into bmp_base.
				bmp_base = bmp_tmp.copy(Bitmap.Config.ARGB_8888, true);
			} catch (Exception e) {
				bmp_base = convertToMutable(bmp_tmp);
			}
			// The source is recycled even when it came in as _bmp, so a caller must not use its
			// bitmap afterwards.
			bmp_tmp.recycle();

			float w = bmp_base.getWidth();
			float h = bmp_base.getHeight();	

			float scale = Math.min( w0/w, h0/h);
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);

			// Images larger than the fit box are shrunk to it and shown at the base zoom. Smaller
			// ones keep their pixels and are magnified instead: a 364x273 image in a 400x640 box
			// gives scale_bmp_ini about 1.1 and scale_bmp about 2.2 with scale_bmp1 at 2.
			if ( scale < 1.0f ) {
				bmp_base = Bitmap.createBitmap(bmp_base, 0, 0, (int)w, (int)h, matrix, true);
				this.scale_bmp_ini = 1.0f;
			}else{
				this.scale_bmp_ini = (scale);
				this.scale_bmp = (this.scale_bmp1 * this.scale_bmp_ini);
				this.scale_bmp0 = (this.scale_bmp1 * this.scale_bmp_ini);
			}

			if(bmp_counter==0){
				CppInit(bmp_base);
			}else{
				CppInitMask(bmp_base);
			}
			bmp_counter += 1;

			bitmap_width = bmp_base.getWidth();
			bitmap_height = bmp_base.getHeight();		

			rect[0] = 0;
			rect[1] = 0;
			rect[2] = bitmap_width;
			rect[3] = bitmap_height;

			this.pw_bitmap = getPoweredSize( bitmap_width );
			this.ph_bitmap = getPoweredSize( bitmap_height );

			//set params
			this.bw = ((int)(this.bitmap_width * this.scale_bmp));
			this.bh = ((int)(this.bitmap_height * this.scale_bmp));
			this.bw_ini = bw;
			this.bh_ini = bh;

			this.bx0 = (this.view_width / 2 - this.bw / 2);
			this.by0 = (this.view_height / 2 - this.bh / 2);

			this.bx = this.bx0;
			this.by = this.by0;


			rect[0] = 0;
			rect[1] = 0;
			rect[2] = this.bitmap_width;
			rect[3] = this.bitmap_height;

			if( this.bmp_show != null ) this.bmp_show.recycle();
			this.bmp_show = null;
			this.bmp_show = Bitmap.createBitmap(bmp_base, 0, 0, this.bitmap_width, this.bitmap_height, this.mat, true); 
			this.bmp_show_tmp = toPowerBitmap(this.bmp_show, this.pw_bitmap, this.ph_bitmap);
			// From here on onDrawFrame draws the image instead of the startup background.
			this.bitmap_Available = true;
			clearLine();
			is_ok = true;
		}
		return is_ok;
	}

	
	/**
	 * Same load as setBitmap, from streams. Two streams are needed because the bounds-only decode
	 * consumes is, and the pixels are decoded from is1, which must hold the same image.
	 */
	public boolean setBitmap_fromIS(InputStream is, InputStream is1) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, opt);

		final float w1 = opt.outWidth;
		final float h1 = opt.outHeight;
		final float w0 = this.view_width * this.scale_ini; 
		final float h0 = this.view_height * this.scale_ini;

		float scaleW = (int)(w1/w0) + 1;
		float scaleH = (int)(h1/h0) + 1;
		int sampleSize = (int)Math.max(scaleW, scaleH);

		opt.inSampleSize = sampleSize;
		opt.inJustDecodeBounds = false;

		boolean is_ok = false;		
		// A second Options field is reused, so the sample size from the first stream applies here.
		Bitmap bmp_tmp = BitmapFactory.decodeStream(is1, null, opt);


		if (bmp_tmp == null) {
			return false; 
		} else {
			if (bmp_base != null) {
				bmp_base.recycle();
				bmp_base = null;
			}
			// copy and exception
			try {
				bmp_base = bmp_tmp.copy(Bitmap.Config.ARGB_8888, true);
			} catch (Exception e) {
				bmp_base = convertToMutable(bmp_tmp);
			}
			bmp_tmp.recycle();

			float w = bmp_base.getWidth();
			float h = bmp_base.getHeight();	

			float scale = Math.min( w0/w, h0/h);
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);

			if ( scale < 1.0f) {
				bmp_base = Bitmap.createBitmap(bmp_base, 0, 0, (int)w, (int)h, matrix, true);
				this.scale_bmp_ini = 1.0f;
			}else {
				this.scale_bmp_ini = (scale);
				this.scale_bmp = (this.scale_bmp1 * this.scale_bmp_ini);
				this.scale_bmp0 = (this.scale_bmp1 * this.scale_bmp_ini);
			}	

			if(bmp_counter==0){
				CppInit(bmp_base);
			}else{
				CppInitMask(bmp_base);
			}
			bmp_counter += 1;

			bitmap_width = bmp_base.getWidth();
			bitmap_height = bmp_base.getHeight();		


			rect[0] = 0;
			rect[1] = 0;
			rect[2] = bitmap_width;
			rect[3] = bitmap_height;


			this.pw_bitmap = getPoweredSize( bitmap_width );
			this.ph_bitmap = getPoweredSize( bitmap_height );


			//set params
			this.bw = ((int)(this.bitmap_width * this.scale_bmp));
			this.bh = ((int)(this.bitmap_height * this.scale_bmp));
			this.bw_ini = bw;
			this.bh_ini = bh;

			this.bx0 = (this.view_width / 2 - this.bw / 2);
			this.by0 = (this.view_height / 2 - this.bh / 2);

			this.bx = this.bx0;
			this.by = this.by0;

			rect[0] = 0;
			rect[1] = 0;
			rect[2] = this.bitmap_width;
			rect[3] = this.bitmap_height;

			if( this.bmp_show != null ) this.bmp_show.recycle();
			this.bmp_show = null;
			this.bmp_show = Bitmap.createBitmap(bmp_base, 0, 0, this.bitmap_width, this.bitmap_height, this.mat, true); 
			this.bmp_show_tmp = toPowerBitmap(this.bmp_show, this.pw_bitmap, this.ph_bitmap);
			this.bitmap_Available = true;

			clearLine();
			
			System.gc();
			
			is_ok = true;
		}
		return is_ok;
	}
	

	//reset paint and mask 
    public void clearLine() {
		// Replaces the overlay with an empty transparent padded bitmap and points the brush canvas
		// at it. pw_bitmap and ph_bitmap must be positive, which a load guarantees.
		if( this.bmp_paint_tmp != null) this.bmp_paint_tmp.recycle();
		this.bmp_paint_tmp = Bitmap.createBitmap(this.pw_bitmap, this.ph_bitmap, Bitmap.Config.ARGB_8888); 		
		mask_canvas = new Canvas(bmp_paint_tmp); //paint

    }
	/**
	 * Clears pan, line width, paint and the shown mask, and leaves MODE at NONE so onDrawFrame
	 * draws only the image.
	 */
	public void allReset(){
		this.move_x = 0;
		this.move_y = 0;
		this.lineWidth = this.lineWidth_ini;
		
		if( this.bmp_paint != null) this.bmp_paint.recycle();
		this.bmp_paint = null;
		if( this.bmp_mask_show != null) this.bmp_mask_show.recycle();
		this.bmp_mask_show = null;
		
		System.gc();
		this.MODE = NONE;
	}

	/******************
	This will be called when the Canvas is created or recreated
	 ******************/
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// A zero size keeps the previous dimensions, but the viewport and projection below still
		// use the values passed in.
		if( width != 0 && height != 0)
		{
			this.view_width0 = width;
			this.view_height0 = height;

			this.view_width = width;
			this.view_height = height;

			this.pw_base = getPoweredSize( this.view_width );
			this.ph_base = getPoweredSize( this.view_height );

			//set view size
			this.rect_bg[0] = 0;
			this.rect_bg[1] = 0;
			this.rect_bg[2] = (this.view_width);
			this.rect_bg[3] = (this.view_height);

			this.rect_bg0[0] = 0;
			this.rect_bg0[1] = 0;
			// The backdrop crop is 1/32 of the view: 1080x1920 gives 33x60.
			this.rect_bg0[2] = (int)(this.view_width*bg_rate);
			this.rect_bg0[3] = (int)(this.view_height*bg_rate);

		}
		Log.i("","w: surface changed:" + this.view_width + " " + this.view_height);

		gl.glViewport(0, 0, this.view_width, this.view_height);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		// Top-left origin projection; glDrawTexiOES itself works in window coordinates and ignores
		// it.
		GLU.gluOrtho2D(gl, 0, width, height, 0);

		gl.glLoadIdentity();

		//Alpha blending
		gl.glEnable(GL10.GL_BLEND);
		// Standard alpha blending lets the translucent paint, circle and mask layers show the
		// image beneath.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		gl.glActiveTexture(GL10.GL_TEXTURE0);
		// The single texture stays bound for every later frame, since onDrawFrame never binds it
		// again.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		gl.glEnable(GL10.GL_TEXTURE_2D);

		if( this.paint_mask == null || this.mask_paint == null) initPaint();

		// Backgrounds are built only on the first surface change; bmp_icon must be non-null by
		// then.
		if ( sChange_counter == 0){
			makeBG(this.bmp_icon);
		}
		sChange_counter+=1;
	}


	/**
	 * Switches the brush between blue paint and erasing. Erasing uses a fully transparent colour,
	 * which the SRC transfer mode writes directly over existing strokes.
	 */
	public void EraserMode(boolean eraser_on) {
		this.ERASER = eraser_on;
		if (this.mask_paint != null) {
			if (eraser_on) {
				mask_paint.setColor(Color.argb(0, 0, 0, 0));
			}else {
				mask_paint.setColor(Color.argb(mcA, mcR, mcG, mcB));
			}
		}
	}

	/**
	 * Runs the operation selected by t on the painted area. Returns 0 when done or when no image
	 * is loaded, 1 when nothing is painted, 2 for CLONING or PASTE outside MASK mode, and 3 when
	 * there is no paint layer, the mask was recycled or memory ran out.
	 */
	public int callCppFunction(int t) {

		if(this.bmp_base == null) return 0;
		try {
			// Native code is re-seeded with the current image before every operation.
			CppInitMask(this.bmp_base);

			long start_time = System.currentTimeMillis();

			//Bmp_base0
			if (t!=COPY) {
				// Every operation except COPY takes an undo snapshot first, since COPY does not
				// change the image.
				if(!this.bmp_base.isRecycled()) {
					this.bmp_base0 = this.bmp_base.copy(Bitmap.Config.ARGB_8888, true);
					this.counter_cancel+=1;
				}
			}
			// The previous crop is always released, and a new one is cut from the top-left of the
			// padded overlay below.
			if(this.bmp_paint != null) this.bmp_paint.recycle(); 

			if (this.bmp_paint_tmp == null)	{
				return 3;//No Paint
			}

			if (this.bmp_paint==null || this.bmp_paint.isRecycled()){
				this.bmp_paint = Bitmap.createBitmap(this.bmp_paint_tmp, 0, 0, this.bitmap_width, this.bitmap_height); 
			}

			switch (t) {
			case CLONING:
			{
				// Cloning needs a placed mask, so it is refused unless makeMask has switched to
				// MASK mode.
				if (this.MODE!=MASK)return 2;
				// The paint layer goes to native code with -1 before the operation, as in the
				// FILTER, IMPAINT and COPY branches.
				CppCallFunction(this.bmp_paint, -1, 0);
				// Converts the unrotated mask corner to bitmap pixels for native code, then sends
				// the position, angle, scale and id.
				getMaskXY(1, this.mask_x, this.mask_y);
				CppSetMaskXY(this.mask_cppX, this.mask_cppY, this.angle_mask_cpp, this.scale_mask, this.id_mask);

				if (bmp_mask.isRecycled()) {
					Log.i("","catch out of memory error");
					return 3;
				}

				// Native code fills a copy, so bmp_mask stays reusable for later clones.
				Bitmap bmp_mask_tmp = this.bmp_mask.copy(Bitmap.Config.ARGB_8888, true);
				CppCallFunction(bmp_mask_tmp, t, 0);

				// Flips to the shown orientation first, then applies the same rotation as the
				// on-screen preview.
				Bitmap bmp_child = Bitmap.createBitmap(bmp_mask_tmp, 0, 0, this.mask_width, this.mask_height, this.mat, true); 
				if(bmp_mask_tmp != null) bmp_mask_tmp.recycle();

				Matrix matRotate = new Matrix();
				matRotate.postRotate(angle_mask_cpp);
				bmp_child  = Bitmap.createBitmap(bmp_child , 0, 0, this.mask_width, this.mask_height, matRotate, true);


				this.mask_width0=bmp_child.getWidth();
				this.mask_height0=bmp_child.getHeight();

				// Keeps each side at least 8 pixels; scale is reset to 1 so that a tiny mask is
				// not scaled again.
				if (mask_width0 < 8) {
					mask_width0 = 8;
					this.scale_mask = 1.0f;
				}
				if (mask_height0 < 8) {
					mask_height0 = 8;
					this.scale_mask = 1.0f;
				}


				Matrix matrix_tmp = new Matrix();
				// Applies the user scale, so the merged size matches the preview's footprint.
				matrix_tmp.postScale(this.scale_mask, this.scale_mask);
				Log.i("","mask_width0:" + this.mask_width0 + " ," + this.mask_height0 + "  mask_width:" + this.mask_width + ", " + this.mask_height);
				bmp_child = Bitmap.createBitmap(bmp_child, 0, 0, this.mask_width0, this.mask_height0, matrix_tmp, true);


				// A recycled bmp_show is rebuilt from bmp_base before merging.
				if(bmp_show.isRecycled()) {
					this.bmp_show = Bitmap.createBitmap(this.bmp_base, 0, 0, this.bitmap_width, this.bitmap_height, this.mat, true); 
				}

				// Cloning merges only fully opaque pixels, at mask_xx/yy from the last frame.
				this.bmp_show = MergeBitmap(this.bmp_show, bmp_child, mask_xx, mask_yy, 1);
				this.bmp_show_tmp = toPowerBitmap(this.bmp_show, this.pw_bitmap, this.ph_bitmap);

				bmp_child.recycle();

				if(this.bmp_base!= null) this.bmp_base.recycle();
				this.bmp_base = null;
				// Flipping bmp_show again yields the upright base that native code expects.
				this.bmp_base = Bitmap.createBitmap(bmp_show, 0, 0, this.bitmap_width, this.bitmap_height, this.mat, true); 

				//Cpp Updata, 
				CppUpdata(this.bmp_base);
				// After native code has the new base, the mask returns to the centre with no
				// rotation or scale.
				System.gc();
				maskMoveReset();

			}					
			break;
			case PASTE:
			{
				if (this.MODE!=MASK)return 2;				

				// Paste merges bmp_mask as it stands, with no native fill step.
				Bitmap bmp_child = Bitmap.createBitmap(this.bmp_mask, 0, 0, this.mask_width, this.mask_height, this.mat, true);
				Matrix matRotate = new Matrix();
				matRotate.postRotate(angle_mask_cpp);
				bmp_child  = Bitmap.createBitmap(bmp_child , 0, 0, this.mask_width, this.mask_height, matRotate, true);


				this.mask_width0 = bmp_child.getWidth();
				this.mask_height0= bmp_child.getHeight();
				
				if (mask_width0 < 8) {
					mask_width0 = 8;
					this.scale_mask = 1.0f;
				}
				if (mask_height0 < 8) {
					mask_height0 = 8;
					this.scale_mask = 1.0f;
				}

				Matrix matrix_tmp = new Matrix();
				matrix_tmp.postScale(this.scale_mask, this.scale_mask);
				Log.i("","mask_width0:" + this.mask_width0 + " ," + this.mask_height0 + "  mask_width:" + this.mask_width + ", " + this.mask_height);
				bmp_child = Bitmap.createBitmap(bmp_child, 0, 0, this.mask_width0, this.mask_height0, matrix_tmp, true);


				// Unlike cloning, paste keeps every pixel with any alpha, so soft edges survive.
				this.bmp_show = MergeBitmap(this.bmp_show, bmp_child, mask_xx, mask_yy, 0);
				this.bmp_show_tmp = toPowerBitmap(this.bmp_show, this.pw_bitmap, this.ph_bitmap);

				bmp_child.recycle();
				if(this.bmp_base!= null) this.bmp_base.recycle();
				this.bmp_base = null;
				this.bmp_base = Bitmap.createBitmap(bmp_show, 0, 0, this.bitmap_width, this.bitmap_height, this.mat, true); 

				CppUpdata(this.bmp_base);
				System.gc();
				maskMoveReset();

			}					
			break;

			default:{
				// The remaining operations reset mask placement before running.
				maskMoveReset();

				// Returns 1 when the paint crop has no visible pixel, so an operation never runs
				// on an empty selection.
				if(this.bmp_paint.isRecycled() || !checkPaint(this.bmp_paint)) return 1;

				switch (t){
				// Filters run natively on the whole image, and bmp_show is rebuilt from the
				// result.
				case FILTER_G: case FILTER_B:{
					CppCallFunction(this.bmp_paint, -1, 0);
					CppCallFunction(this.bmp_base, t, 0);
					this.bmp_show.recycle();
					this.bmp_show = Bitmap.createBitmap(this.bmp_base, 0, 0, this.bitmap_width, this.bitmap_height, this.mat, true); 		
					clearLine();

				}break;
				case IMPAINT:    {

					// Works on a crop 1.2 times the painted box, so native code processes only the
					// area around the strokes, which is then pasted back.
					getCraftBMP(1.2f);

					CppInitMask(cBMP_base);
					CppCallFunction(cBMP_paint, -1, 0);
					CppCallFunction(cBMP_base, t, 0);
					setCraftBMP();
					this.bmp_show.recycle();
					this.bmp_show = Bitmap.createBitmap(this.bmp_base, 0, 0, this.bitmap_width, this.bitmap_height, this.mat, true); 		
					clearLine();

				} break;
				case CUT:   {
					// Keeps untouched copies of the image and paint, because the IMPAINT step
					// below changes both fields.
					Bitmap bmp_base_copy = this.bmp_base.copy(Bitmap.Config.ARGB_8888, true);
					Bitmap bmp_paint_tmp = this.bmp_paint.copy(Bitmap.Config.ARGB_8888, true);

					getCraftBMP(1.2f);
					CppInitMask(cBMP_base);

					CppCallFunction(cBMP_paint, -1, 0);
					CppCallFunction(cBMP_base, IMPAINT, 0);
					setCraftBMP();
					this.bmp_show.recycle();
					this.bmp_show = Bitmap.createBitmap(this.bmp_base, 0, 0, this.bitmap_width, this.bitmap_height, this.mat, true); 															

					CppInitMask(bmp_base_copy);
					
					CppCallFunction(bmp_paint_tmp, -1, 0);

					// After the painted area is processed with the IMPAINT path, native code is
					// reloaded with the pre-edit copy, and the COPY path fills bmp_mask from it
					// under a new id.
					id_mask+=1;				
					CppSetMaskXY(0, 0, 0.0f, 0.0f, id_mask);
					
					// makeMask always succeeds; it sets MODE to MASK so the lifted region can be
					// placed.
					if (makeMask()) {
						CppCallFunction(bmp_mask, COPY, 0);//make Mask
						if( this.bmp_mask_show0 != null){
							this.bmp_mask_show0.recycle();
						}
						this.bmp_mask_show0 = Bitmap.createBitmap(bmp_mask, 0, 0, mask_width, mask_height, mat, true); 
						mask_width0 = bmp_mask_show0.getWidth();
						mask_height0= bmp_mask_show0.getHeight();
					}

					bmp_paint_tmp.recycle();
					bmp_base_copy.recycle();
					clearLine();

				}break;
				case GCUT:   {
					// Uses a wider 1.4 margin. The GCUT result is written back into the paint
					// layer, not the image, so it shows as an overlay the user can refine.
					getCraftBMP(1.4f);

					CppInitMask(cBMP_base);
					CppCallFunction(cBMP_paint, -1, 0);
					CppCallFunction(cBMP_paint, GCUT, this.yohaku);
					setCraftBMP();

					//Recolor the painted pixels
					if (changePaintColor(this.bmp_paint)) {

						// The recoloured paint is flipped and drawn into a new padded overlay, and
						// the brush canvas is re-pointed to it so that later strokes add to the
						// result.
						Bitmap bmp_tmp = Bitmap.createBitmap(this.bmp_paint, 0, 0, this.bitmap_width, this.bitmap_height, this.mat, true); 		
						this.bmp_paint_tmp = Bitmap.createBitmap(this.pw_bitmap, this.ph_bitmap, Bitmap.Config.ARGB_8888);
						Canvas canvas_tmp = new Canvas(bmp_paint_tmp);
						canvas_tmp.drawBitmap(bmp_tmp, 0, 0, paint_aa);

						mask_canvas = new Canvas(bmp_paint_tmp); //paint
						bmp_tmp.recycle();
					}
				} break;
				case COPY:  {
					// Unlike the other branches, COPY keeps the image unchanged and builds only
					// the mask bitmaps.
					CppCallFunction(this.bmp_paint, -1, 0);
					this.id_mask+=1;				
					CppSetMaskXY(0, 0, 0.0f, 0.0f, this.id_mask);
					if(makeMask()) {
						CppCallFunction(bmp_mask, t, 0);//make Mask
						if( this.bmp_mask_show != null){
							this.bmp_mask_show.recycle();
						}
						this.bmp_mask_width=bmp_mask.getWidth();
						this.bmp_mask_height=bmp_mask.getHeight();
						this.bmp_mask_show0 = Bitmap.createBitmap(this.bmp_mask, 0, 0, mask_width, mask_height, mat, true); 
						mask_width0 = bmp_mask_show0.getWidth();
						mask_height0= bmp_mask_show0.getHeight();
					}else {
						Log.i("","error:Making Mask");
					}
					clearLine();

				} break;

				default:{
					CppCallFunction(this.bmp_base, t, 0);
					this.bmp_show.recycle();
					this.bmp_show = Bitmap.createBitmap(this.bmp_base, 0, 0, this.bitmap_width, this.bitmap_height, this.mat, true); 		
					clearLine();
				}
				break;
				}

				// The padded texture is always rebuilt from the final bmp_show, whichever branch
				// ran.
				if( this.bmp_show_tmp != null) this.bmp_show_tmp.recycle();

				if( this.bmp_show_tmp.isRecycled() ) 
					this.bmp_show_tmp = toPowerBitmap(this.bmp_show, this.pw_bitmap, this.ph_bitmap);

				// Logs the elapsed time in seconds.
				long end_time = System.currentTimeMillis();
				Log.i("", " process: "+  t + "  Time:" + (end_time - start_time)*0.001f);
			}
			break;
			}
		}catch(OutOfMemoryError e)
		{
			// Any out-of-memory during an operation gives 3, leaving whatever state it had
			// reached.
			return 3;
		}
		return 0;
	}

	/**
	 * True as soon as one pixel has non-zero alpha; a null or recycled bitmap counts as unpainted.
	 */
	private boolean checkPaint(Bitmap bitmap) 
	{
		if ( bitmap == null || bitmap.isRecycled()) 	return false;

		for (int y =0; y < bitmap.getHeight(); y++){
			for (int x =0; x < bitmap.getWidth(); x++){
				if (Color.alpha(bitmap.getPixel(x, y)) > 0){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Gives every pixel of bmp_paint with non-zero alpha the brush colour, at full brush alpha.
	 * The loop bounds come from the argument, which callers set to bmp_paint itself. Returns false
	 * only when bmp_paint is missing or recycled.
	 */
	private boolean changePaintColor(Bitmap bitmap) 
	{

		if (this.bmp_paint == null || this.bmp_paint.isRecycled()) return false;

		int color_paint = Color.argb(mcA, mcR, mcG, mcB);

		for (int y =0; y < bitmap.getHeight(); y++){
			for (int x =0; x < bitmap.getWidth(); x++){
				if (Color.alpha(this.bmp_paint.getPixel(x, y)) > 0){
					this.bmp_paint.setPixel(x, y, color_paint );
				}
			}
		}
		return true;
	}

	/**
	 * Sizes bmp_mask to the bounding box of painted pixels, at least 8 per side. Pixels 10..13
	 * give a width of 4, raised to 8; with no paint the box is negative and is also raised to 8,
	 * so the method always returns true.
	 */
	private boolean makeMask() {
		int x_min = this.bitmap_width;
		int y_min = this.bitmap_height;
		int x_max = 0;
		int y_max = 0;

		for (int y =0; y < this.bitmap_height; y++){
			for (int x =0; x < this.bitmap_width; x++){
				if (Color.alpha(this.bmp_paint.getPixel(x, y)) > 0){
					x_min = Math.min(x_min, x);
					x_max = Math.max(x_max, x);
					y_min = Math.min(y_min, y);
					y_max = Math.max(y_max, y);
				}
			}
		}
		this.mask_width = x_max - x_min + 1;
		this.mask_height = y_max - y_min + 1;

		if (this.mask_width < 8 ) this.mask_width = 8;
		if (this.mask_height < 8) this.mask_height = 8;

		if (bmp_mask!=null) {
			bmp_mask.recycle();
			bmp_mask=null;
		}
		if (this.mask_width > 0 && this.mask_height > 0) {
			bmp_mask = Bitmap.createBitmap(this.mask_width, this.mask_height, Bitmap.Config.ARGB_8888);
		}else 	return false;

		// Switches the view to the movable mask, centred and unrotated.
		this.MODE = this.MASK;
		maskMoveReset();

		return true;
	}


	/**
	 * Crops the image and paint around the painted bounding box grown by range, clamped to the
	 * bitmap, into cBMP_base and cBMP_paint. Returns false when there is no paint layer or no
	 * painted pixel.
	 */
	private boolean getCraftBMP(float range) {

		if (this.bmp_paint == null || this.bmp_paint.isRecycled()) return false;

		this.x_min = this.bitmap_width;
		this.y_min = this.bitmap_height;
		this.x_max = 0;
		this.y_max = 0;

		for (int y =0; y < this.bitmap_height; y++){
			for (int x =0; x < this.bitmap_width; x++){
				if (Color.alpha(this.bmp_paint.getPixel(x, y)) > 0){
					x_min = Math.min(x_min, x);
					x_max = Math.max(x_max, x);
					y_min = Math.min(y_min, y);
					y_max = Math.max(y_max, y);
				}
			}
		}
		int mask_w0 = x_max - x_min + 1;
		int mask_h0 = y_max - y_min + 1;

		this.mask_wid = (int)(mask_w0 * range);
		this.mask_hei = (int)(mask_h0 * range);

		// The grown box stays centred. For example, 100..199 (width 100) with range 1.2 becomes
		// width 120, from 90 to 210.
		this.x_min -= (this.mask_wid - mask_w0)/2;
		this.y_min -= (this.mask_hei - mask_h0)/2;

		this.x_max = x_min + this.mask_wid;
		this.y_max = y_min + this.mask_hei;

		
		// A box wider than the image is cut to the image; one that overhangs an edge is shifted
		// inside rather than shrunk, so 0..99 grown becomes 0 to 120.
		if (this.mask_wid > this.bitmap_width) this.mask_wid = this.bitmap_width;
		if (this.mask_hei > this.bitmap_height) this.mask_hei = this.bitmap_height;
    
		if (this.x_min <0) {
			this.x_min = 0;
			this.x_max = this.mask_wid;
		}
		if (this.x_max > this.bitmap_width) {
			this.x_min = this.bitmap_width - this.mask_wid;
			this.x_max = this.bitmap_width;
		}
		if (this.y_min < 0) {
			this.y_min = 0;
			this.y_max = this.mask_hei;
		}
		if (this.y_max > this.bitmap_height) {
			this.y_min = this.bitmap_height - this.mask_hei;
			this.y_max = this.bitmap_height;
		}
		
		
		if (this.mask_wid > 0 && this.mask_hei > 0) {
			// The image source rectangle is mirrored vertically because the paint layer shares
			// bmp_show's flipped layout, while bmp_base is upright.
			Rect rect_from = new Rect(this.x_min, this.bitmap_height - this.y_max ,this.x_max,this.bitmap_height - this.y_min);
			Rect rect_from_p = new Rect(this.x_min, this.y_min ,this.x_max, this.y_max);
			Rect rect_to = new Rect(0, 0, this.mask_wid, this.mask_hei);
            this.cBMP_base = Bitmap.createBitmap(this.mask_wid, this.mask_hei, Bitmap.Config.ARGB_8888);
			Canvas canvas_base = new Canvas(this.cBMP_base);
			canvas_base.drawBitmap(bmp_base, rect_from, rect_to, paint_aa);

			this.cBMP_paint = Bitmap.createBitmap(this.mask_wid, this.mask_hei, Bitmap.Config.ARGB_8888);
			Canvas canvas_paint = new Canvas(this.cBMP_paint);
			canvas_paint.drawBitmap(bmp_paint, rect_from_p, rect_to, paint_aa);
		}else 	return false;

		return true;
	}

	/**
	 * Writes cBMP_base back into bmp_base at the mirrored crop position, and replaces bmp_paint
	 * with a full-size transparent layer holding cBMP_paint at the same spot. Returns false if no
	 * crop was made.
	 */
	public boolean setCraftBMP() {
		Canvas canvas_base;
		if (this.mask_wid > 0 && this.mask_hei > 0) {
			canvas_base = new Canvas(this.bmp_base);
			canvas_base.drawBitmap(this.cBMP_base, this.x_min, this.bitmap_height - this.y_max, paint_aa);
			if (this.bmp_paint != null) this.bmp_paint.recycle();
			this.bmp_paint = Bitmap.createBitmap(this.bitmap_width , this.bitmap_height , Bitmap.Config.ARGB_8888);
			Canvas canvas_paint = new Canvas(this.bmp_paint);
			canvas_paint.drawBitmap(this.cBMP_paint, this.x_min, this.bitmap_height - this.y_max, paint_aa);
		}else 	return false;
		return true;
	}




	/**
	 * Sizes the image to scale_bmp and centers it in the view.
	 */
	public void moveReset() {
		this.bw = ((int)(this.bitmap_width * this.scale_bmp));
		this.bh = ((int)(this.bitmap_height * this.scale_bmp));
		this.bx0 = (this.view_width / 2 - this.bw / 2);
		this.by0 = (this.view_height / 2 - this.bh / 2);
		this.bx = this.bx0;
		this.by = this.by0;
	}

	/**
	 * Centres the mask on the last non-zero surface size, with no rotation and scale 1, and makes
	 * that centre the drag origin.
	 */
	public void maskMoveReset() {
		this.angle_mask_cpp = 0.0f;
		this.scale_mask = 1.0f;
		this.mx = this.view_width0/2;
		this.my = this.view_height0/2;
		this.mx0 = this.mx;
		this.my0 = this.my;
	}

	/**
	 * paint_mask draws the mask circle. mask_paint is the brush: round caps and a width of
	 * lineWidth/scale_bmp, so that stroke width matches the screen.
	 */
	private void initPaint() {
		this.paint_mask = new Paint();
		this.paint_mask.setAntiAlias(true);

		this.mask_paint = new Paint();
		this.mask_paint.setAntiAlias(true);

		this.mask_paint.setColor(Color.argb(mcA, mcR, mcG, mcB));
		this.mask_paint.setStrokeWidth(30.0f);
		this.mask_paint.setStrokeCap(Paint.Cap.ROUND);


		// SRC writes the brush colour directly rather than blending, so overlapping strokes do not
		// darken and the transparent eraser colour clears pixels.
		this.mask_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		this.lineWidth_ini = lineWidth;
		mask_paint.setStrokeWidth(this.lineWidth/scale_bmp);

	}


	/**
	 * Builds the startup background from two opposing gradients with the icon centred and the
	 * version text, plus the blurred backdrop bmp_bg0. Both end up flipped and padded for upload.
	 * bitmap must be non-null.
	 */
	private boolean makeBG(Bitmap bitmap) {

		this.bmp_bg = Bitmap.createBitmap(this.view_width, this.view_height, Bitmap.Config.ARGB_8888); 


		Paint text_paint = new Paint();
		text_paint.setAntiAlias(true);
		text_paint.setColor(Color.argb(255, 0, 255, 255));
		Canvas bg_canvas = new Canvas(bmp_bg);
		String str = "Photo Hacker ver." + app_var +  " ";

		// Integer division: a 1080-wide view gives text size 43.
		float text_size = view_width/25;
		text_paint.setTextSize(text_size);
		float textWidth = text_paint.measureText(str);		

		float rate = 0.4f;
		// The gradients meet at 40% of the height, dark at the seam and coloured at the top and
		// bottom edges.
		final GradientDrawable mGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
				new int[] {0xff000aaa,0xff000000});
		mGradient.setBounds(new Rect(0,0,this.view_width,(int)(this.view_height*rate)));
		mGradient.draw(bg_canvas);
		final GradientDrawable mGradient1 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
				new int[] {0xff000000,0xff000aaa});
		mGradient1.setBounds(new Rect(0,(int)(this.view_height*rate),this.view_width,this.view_height));
		mGradient1.draw(bg_canvas);

		final int view_width0 = (int)(this.view_width * bg_rate);
		final int view_height0= (int)(this.view_height * bg_rate);

		Matrix matrix0 = new Matrix();
		// bmp_bg0 is taken at 1/8 scale before the icon and text are drawn, so it holds only the
		// gradient.
		float scale0 = bg_rate*4;
		matrix0.postScale(scale0, scale0);
		this.bmp_bg0 = Bitmap.createBitmap(this.bmp_bg, 0, 0, this.bmp_bg.getWidth(), this.bmp_bg.getHeight(), matrix0, true);

		Matrix matrix = new Matrix();

		// The icon is scaled to 40% of the view width: a 512 px icon in a 1080 view becomes 432
		// px.
		float scale = rate*this.view_width/bitmap.getWidth();
		matrix.postScale(scale, scale);
		Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		bg_canvas.drawBitmap(bitmap1, this.view_width/2 - bitmap1.getWidth()/2, this.view_height/2 - bitmap1.getHeight()/2, text_paint);

		text_paint.setColor(Color.argb(200, 200, 200, 200));
		// The text is right-aligned with its baseline on the bottom edge.
		bg_canvas.drawText(str, (this.view_width-textWidth), this.view_height, text_paint);

		this.mat.setScale(1.0f, -1.0f);
		Bitmap bmp_tmp = Bitmap.createBitmap(this.bmp_bg, 0 , 0, this.view_width, this.view_height, mat, true);

		final int pw_base0 = (int)(this.pw_base * bg_rate);
		final int ph_base0 = (int)(this.ph_base * bg_rate);

		// The unpadded background is released, then replaced by the flipped copy padded to pw_base
		// by ph_base.
		if( this.bmp_bg != null) this.bmp_bg.recycle();

		if( this.bmp_bg.isRecycled() ) this.bmp_bg = toPowerBitmap(bmp_tmp,  this.pw_base, this.ph_base);
		bmp_tmp.recycle();

		// Takes the view/32 region of the 1/8-scale backdrop, which is its top-left quarter: a
		// 1080x1920 view gives 33x60 out of 135x240. It is then padded to pw_base/32 by
		// ph_base/32.
		Bitmap bmp_tmp1 = Bitmap.createBitmap(this.bmp_bg0, 0 , 0, view_width0, view_height0, mat, true);
		if( this.bmp_bg0 != null) this.bmp_bg0.recycle();
		if( this.bmp_bg0.isRecycled() ) this.bmp_bg0 = toPowerBitmap(bmp_tmp1,  pw_base0, ph_base0);


		bmp_tmp1.recycle();
		bitmap1.recycle();

		Log.i(""," " +this.bmp_bg.getWidth() + " " + this.bmp_bg.getHeight() 
				+ "    " + this.bmp_bg0.getWidth() + " " + this.bmp_bg0.getHeight());

		return true;
	}




	/**
	 * Writes bitmap as a JPEG at quality 100 under folderName on external storage, flipped back to
	 * upright. The name comes from the time to the second, and url_image keeps the full path.
	 * Returns false for a null bitmap, when the file cannot be written or when memory runs out.
	 */
	public boolean saveImage(String folderName, Bitmap bitmap) {
		boolean is_ok = false;
		if(bitmap==null)return is_ok;

		// The folder is created if missing; a failure to create it shows up only later as a file
		// that cannot be opened.
		String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
		String folderPath = SD_PATH + File.separator + folderName;
		File file = new File(folderPath);

		try{ if(!file.exists()) file.mkdirs();
		}catch (SecurityException e){
			e.printStackTrace();	
		}

		Date mDate = new Date();
		// Names have a resolution of one second, so two saves within one second write the same
		// file and the second overwrites the first.
		SimpleDateFormat fileName = new SimpleDateFormat("yyMMdd_HHmmss");
		String url_image_tmp = "PH_" + fileName.format(mDate) + ".jpg";
		this.url_image =  folderPath + File.separator + url_image_tmp;

		try (FileOutputStream fos = new FileOutputStream(new File(url_image))) {

			//Reverse 
			Matrix mat_tmp = new Matrix();
			// Flips the stored orientation back before encoding, so the saved JPEG is upright.
			mat_tmp.setScale(1.0f, -1.0f);
			Bitmap bitmap_tmp = Bitmap.createBitmap(bitmap, 0 , 0, bitmap.getWidth(), bitmap.getHeight(), mat_tmp, true);

			is_ok = bitmap_tmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);

			if( bitmap_tmp != null) bitmap_tmp.recycle();


		} catch (FileNotFoundException e) { 
			e.printStackTrace(); 
		} catch (IOException e) { 
			e.printStackTrace(); 
			is_ok = false;
		} catch(java.lang.OutOfMemoryError e){
			Log.i("","Out of MemoryError");
			return false;
		}

		return is_ok;
	}

	/**
	 * Recycles every bitmap this object holds, but the fields keep their references, so each
	 * points to a recycled bitmap until a new load or rebuild replaces it.
	 */
	public void bitmapRecycle() {
		if (this.bmp_base != null) this.bmp_base.recycle();
		if (this.bmp_bg0 != null) this.bmp_bg0.recycle();
		if (this.bmp_bg != null) this.bmp_bg.recycle();
		if (this.bmp_show != null) this.bmp_show.recycle();
		if (this.bmp_show0 != null) this.bmp_show0.recycle();
		if (this.bmp_paint != null) this.bmp_paint.recycle();
		if (this.bmp_icon != null) this.bmp_icon.recycle();
		if (this.bmp_mask != null) this.bmp_mask.recycle();
		if (this.bmp_mask_show != null) this.bmp_mask_show.recycle();
		if (this.bmp_mask_show0 != null) this.bmp_mask_show0.recycle();
		if (this.bmp_paint_tmp != null) this.bmp_paint_tmp.recycle();
		if (this.bmp_show_tmp != null) this.bmp_show_tmp.recycle();
		if (cBMP_base!=null) cBMP_base.recycle();
		if (cBMP_paint!=null) cBMP_paint.recycle();

		System.gc();

		Log.i("","recycled!");
	}


}
