/*
 * A TableRow subclass that adds nothing beyond its context-only constructor.
 */
package com.alrotec;

import android.content.Context;
import android.widget.TableRow;

public class RowTableRow extends TableRow {

	public RowTableRow(Context context) {
		super(context);
	}

}
