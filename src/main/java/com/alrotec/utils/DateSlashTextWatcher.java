/*
 * Reformats typed text so that a slash is kept after the first two characters, and drops a first
 * or fourth character that is a digit above 1. beforeTextChanged records whether the edit was a
 * deletion, and afterTextChanged then rewrites the Editable.
 */
package com.alrotec.utils;

import android.text.Editable;
import android.text.TextWatcher;

public class DateSlashTextWatcher implements TextWatcher {

    private boolean mIsDeleting;
    private boolean mSelfChange;

    @Override
    public void afterTextChanged(Editable s) {
        if (!mSelfChange) {
            // Edits to s fire this watcher again, so the flag makes those nested calls do nothing.
            mSelfChange = true;

            String text = s.toString();
            // For example, deleting the 3 from "12/3" leaves "12/"; because this is a deletion,
            // the rewrite strips the slash and leaves "12".
            boolean leaveAlone = !mIsDeleting && text.length() == 3 && text.endsWith("/");

            if (!leaveAlone) {
                s.delete(0, s.length());
                text = text.replaceAll("/", "");
                s.append(text);
                if (s.length() > 2) {
                    s.insert(2, "/");
                }
            }

            try {
                // For example, "5" is removed at length 1, and "12/5" becomes "12/". A non-digit
                // raises NumberFormatException, which is ignored.
                if (s.length() == 1 && Integer.valueOf(s.subSequence(0, 1).toString()) > 1) {
                    s.delete(0, 1);
                } else if (s.length() == 4 && Integer.valueOf(s.subSequence(3, 4).toString()) > 1) {
                    s.delete(3, 4);
                }
            } catch (NumberFormatException ex) {

            }

            mSelfChange = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!mSelfChange) {
            // The edit is a deletion when characters are removed and none are inserted.
            mIsDeleting = (after == 0);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mSelfChange) {
            // ignore
        }
    }
}
