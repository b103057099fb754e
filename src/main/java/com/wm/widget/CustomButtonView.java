/*
 * Button that loads a font file from the app's assets and applies it in each of its three
 * constructors, so the font is set whether the button is created in code or inflated from XML.
 * Each constructor loads the typeface again. onDraw only delegates to Button.
 */
package com.wm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButtonView extends Button {
	public CustomButtonView(Context context) {
		super(context);
		// The asset name must match the file in assets exactly, including the space. If no such
		// file is found, createFromAsset throws and the view cannot be built.
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(),
				"Azoft Sans_0.otf");
		setTypeface(myTypeface);
	}

	public CustomButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(),
				"Azoft Sans_0.otf");
		setTypeface(myTypeface);

	}

	public CustomButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(),
				"Azoft Sans_0.otf");
		setTypeface(myTypeface);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}
