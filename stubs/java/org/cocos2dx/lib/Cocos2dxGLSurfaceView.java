/*
 * Stand-in for the Cocos2d-x engine's Java side (not served by any registry): the GL view whose
 * thread runs the native engine. There is no GL thread here, so queued events run at once.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private Cocos2dxRenderer mRenderer;

	public Cocos2dxGLSurfaceView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCocos2dxRenderer(final Cocos2dxRenderer renderer) {
		mRenderer = renderer;
	}

	@Override
	public void queueEvent(final Runnable event) {
		event.run();
	}
}
