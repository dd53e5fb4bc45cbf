/*
 * A keyboard view that is shown or taken out of layout through a visibility flag, and that marks
 * all keys for redraw on every draw pass.
 */
package com.welnenia.freerdpcore.presentation;

import android.content.Context;
import android.graphics.Canvas;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class ERDPKeyboardView extends KeyboardView{

	Context context;

	public ERDPKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		

	}

	public boolean isKeyboardVisible() {
		// Only GONE counts as hidden, so an INVISIBLE keyboard still reports visible.
		return this.getVisibility() != GONE;
	}

	public void setKeyboardVisible(boolean visible) {
		this.setVisibility(visible ? VISIBLE : GONE);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Invalidate every key before drawing the keyboard
		this.invalidateAllKeys();
		super.onDraw(canvas);
	}
}
