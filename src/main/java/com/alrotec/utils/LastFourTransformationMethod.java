/*
 * Masking is done per character in charAt, and subSequence and toString build their text from
 * charAt, so every way of reading the result shows the same bullets.
 */
package com.alrotec.utils;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * Shows a card number with every character but the last four as a bullet. The shown text reads
 * the source as it is edited, so it stays current while typing.
 */
public class LastFourTransformationMethod implements TransformationMethod {

    private static final char MASK = '\u2022';

    @Override
    public CharSequence getTransformation(final CharSequence source, View view) {
        return new CharSequence() {
            @Override
            public int length() {
                return source.length();
            }

            @Override
            public char charAt(int index) {
                // With length n, indices below n - 4 are masked, e.g. "1234567890" shows six
                // bullets then "7890"; with four or fewer characters n - 4 <= 0 and nothing is
                // masked.
                return index < source.length() - 4 ? MASK : source.charAt(index);
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                StringBuilder shown = new StringBuilder();
                for (int i = start; i < end; i++) {
                    shown.append(charAt(i));
                }
                // Returns a plain String, so a caller holding a subSequence keeps a snapshot that
                // does not follow later edits.
                return shown.toString();
            }

            @Override
            public String toString() {
                return subSequence(0, length()).toString();
            }
        };
    }

    /**
     * Focus plays no part, so the masking stays while the field is focused.
     */
    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
    }
}
