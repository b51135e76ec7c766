/*
 * Holds one payment option of a merchant as four strings and lets it travel between Android
 * components as a Parcelable. The static helpers scan a list of these for the first entry whose
 * alrotecAcceptedPaymentTypeId equals a given code. getAlrotecAcceptedPaymentTypeId turns that
 * code into an int to compare with the *_VALUE constants.
 */
package com.alrotec.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A merchant's payment option. It is matched by alrotecAcceptedPaymentTypeId against the
 * *_PAYMENT_TYPE codes below.
 */
public class SiPaymentType implements Parcelable 
{
	public String billingEntityId;
	public String merchantPaymentTypeMapId;
	public String name;
	public String alrotecAcceptedPaymentTypeId;

	static public final String TAKES_CASH_PAYMENTS = "cash";
	static public final String TAKES_CREDIT_CARD_PAYMENTS = "creditcard";

	/**
	 * String codes compared against alrotecAcceptedPaymentTypeId; each one has an int twin below
	 * with the same number.
	 */
	static public final String CASH_PAYMENT_TYPE = "1000";
	static public final String CREDIT_CARD_PAYMENT_TYPE = "2000";
	static public final String STORED_VALUE_PAYMENT_TYPE = "3000";
	static public final String ACCOUNT_PAYMENT_PAYMENT_TYPE = "5000";

	/**
	 * OTHER_PAYMENT_TYPE_VALUE has no string code above.
	 */
	public static final int OTHER_PAYMENT_TYPE_VALUE = 0;	
	public static final int CASH_PAYMENT_TYPE_VALUE = 1000;
	public static final int CREDIT_CARD_PAYMENT_TYPE_VALUE = 2000;
	public static final int STORED_VALUE_PAYMENT_TYPE_VALUE = 3000;
	public static final int ACCOUNT_PAYMENT_PAYMENT_TYPE_VALUE = 5000;
	
	public SiPaymentType(String billingEntityId, String merchantPaymentTypeMapId, 
							String name, String alrotecAcceptedPaymentTypeId) 
	{
		super();
		// Null values are stored as empty strings
		this.billingEntityId = billingEntityId == null ? "" : billingEntityId;
		this.merchantPaymentTypeMapId = merchantPaymentTypeMapId == null ? "" : merchantPaymentTypeMapId;
		this.name = name == null ? "" : name;
		this.alrotecAcceptedPaymentTypeId = alrotecAcceptedPaymentTypeId == null ? "" : alrotecAcceptedPaymentTypeId;
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them, so both orders must change
	 * together or values land in the wrong fields. Unlike the other constructor, it does not
	 * replace null with an empty string.
	 */
	public SiPaymentType(Parcel in)
	{
		billingEntityId = in.readString();
		merchantPaymentTypeMapId = in.readString();
		name = in.readString();
		alrotecAcceptedPaymentTypeId = in.readString();
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(billingEntityId);
		dest.writeString(merchantPaymentTypeMapId);
		dest.writeString(name);
		dest.writeString(alrotecAcceptedPaymentTypeId);
	}

	/**
	 * Android looks up this field by name to rebuild SiPaymentType objects from a Parcel.
	 */
	public static final Parcelable.Creator<SiPaymentType> CREATOR = new Parcelable.Creator<SiPaymentType>() 
	{
		public SiPaymentType createFromParcel(Parcel in) 
		{
			return new SiPaymentType(in);
		}

		public SiPaymentType[] newArray(int size) 
		{
			return new SiPaymentType[size];
		}
	};

	/**
	 * Returns true at the first entry whose code equals paymentTypeId. Entries with a null code
	 * are skipped, and an empty list or a null paymentTypeId gives false.
	 */
	public static boolean hasPaymentType(String paymentTypeId, ArrayList<SiPaymentType> paymentTypes)
	{
		boolean retVal = false;
		for (SiPaymentType paymentType : paymentTypes) 
		{
			if ((paymentType.alrotecAcceptedPaymentTypeId != null) && 
				(paymentType.alrotecAcceptedPaymentTypeId.equals(paymentTypeId)))
			{
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Uses the same scan as hasPaymentType: the first match wins if codes repeat, and null comes
	 * back when nothing matches.
	 */
	public static String getMerchantPaymentTypeMapId(String paymentTypeId, ArrayList<SiPaymentType> paymentTypes)
	{
		String retVal = null;
		for (SiPaymentType paymentType : paymentTypes) 
		{
			if ((paymentType.alrotecAcceptedPaymentTypeId != null) && 
				(paymentType.alrotecAcceptedPaymentTypeId.equals(paymentTypeId)))
			{
				retVal = paymentType.merchantPaymentTypeMapId;
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * Parses the code as a decimal int, so "2000" gives 2000, which equals
	 * CREDIT_CARD_PAYMENT_TYPE_VALUE. An empty or non-numeric code throws NumberFormatException.
	 */
	public int getAlrotecAcceptedPaymentTypeId() 
	{
		return new Integer(alrotecAcceptedPaymentTypeId);  
	}
	
}
