/*
 * Stand-in for the GL device, used under Robolectric only (registered in robolectric.properties).
 * Robolectric's GLSurfaceView never calls its renderer, so this shadow does the device's part and
 * no more: once the view is laid out it calls onSurfaceCreated and onSurfaceChanged(width, height)
 * of the renderer given to setRenderer, then onDrawFrame, and onDrawFrame again on each
 * requestRender. The GL object it hands over draws nothing.
 */
package com.gmail.snowboylab.photohacker;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] {GL10.class, GL11.class, GL11Ext.class},
			(proxy, method, args) -> {
				Class<?> type = method.getReturnType();
				return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
			});

	@RealObject private GLSurfaceView view;
	private GLSurfaceView.Renderer renderer;
	private int width, height;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		view.addOnLayoutChangeListener((v, left, top, right, bottom, l0, t0, r0, b0) -> {
			if (right - left == width && bottom - top == height) return;
			if (this.renderer == null) {
				this.renderer = renderer;
				renderer.onSurfaceCreated(GL, null);
			}
			width = right - left;
			height = bottom - top;
			renderer.onSurfaceChanged(GL, width, height);
			renderer.onDrawFrame(GL);
		});
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
	}

	@Implementation
	protected void requestRender() {
		if (renderer != null) renderer.onDrawFrame(GL);
	}
}
