/*
 * Draws spanned text in a typeface from the assets folder. A static cache keyed by asset name lets
 * every span share each loaded Typeface.
 */
package com.wm.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;

/**
 * Draws its text in a typeface from the assets folder, loaded once per name.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();
	private final Typeface typeface;

	public TypefaceSpan(Context context, String typefaceName) {
		// Locking the shared map means two spans created at the same moment still load a given
		// name only once.
		synchronized (cache) {
			Typeface loaded = cache.get(typefaceName);
			if (loaded == null) {
				loaded = Typeface.createFromAsset(context.getApplicationContext().getAssets(), typefaceName);
				cache.put(typefaceName, loaded);
			}
			typeface = loaded;
		}
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		p.setTypeface(typeface);
		// Subpixel text is added to the paint's existing flags for both measuring and drawing, so
		// measured widths match the drawn text.
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(typeface);
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
