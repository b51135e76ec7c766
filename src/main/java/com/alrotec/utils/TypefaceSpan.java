/*
 * Applies one typeface to a span of text for both measuring and drawing, loading fonts by name
 * through a cache shared by all spans so each file is read once.
 */
package com.alrotec.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;

/**
 * A span that sets a font from the assets' fonts folder.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    /**
     * Never cleared, so a loaded typeface stays cached for as long as the class is loaded.
     */
    private static HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private final Typeface typeface;

    public TypefaceSpan(Context context, String fontName) {
        typeface = getTypeface(context, fontName);
    }

    /**
     * Loads "fonts/" + fontName from the assets once and keeps it. Returns null when the name is
     * empty or the font is absent.
     */
    public static Typeface getTypeface(Context context, String fontName) {
        if (fontName == null || fontName.length() == 0) {
            return null;
        }
        Typeface typeface = typefaces.get(fontName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
            } catch (RuntimeException e) {
                // A failed load is not cached, so the same missing name retries the asset read on
                // every call.
                return null;
            }
            typefaces.put(fontName, typeface);
        }
        return typeface;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Setting the font for measuring as well as drawing makes line widths match the drawn
        // glyphs; with drawing alone, breaks would use the old font's widths.
        apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    private void apply(TextPaint paint) {
        // A null typeface leaves the paint's own font in place, so an unknown name falls back to
        // it without an error.
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
    }
}
