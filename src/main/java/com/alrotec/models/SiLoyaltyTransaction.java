/*
 * Adds display formatting of the transaction date to the fields that SiLoyaltyTransactionBase
 * parses.
 */
package com.alrotec.models;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SiLoyaltyTransaction extends SiLoyaltyTransactionBase {
	
	/**
	 * Rewrites date-time text as month name, day and year, with the month name in the default
	 * locale. A null or unparseable date is returned as it stands.
	 */
	@SuppressLint("SimpleDateFormat")
    public String formattedDateString() {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date;
		try {
			date = dateFormatter.parse(transactionDate);
		} catch (ParseException | NullPointerException e) {
			return transactionDate;
		}
		dateFormatter = new SimpleDateFormat("MMMM dd, yyyy");
		String formattedDateString = dateFormatter.format(date);
		if (formattedDateString == null) {
			formattedDateString = transactionDate;
		}
		return formattedDateString;
	}
}
