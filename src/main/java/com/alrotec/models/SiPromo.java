package com.alrotec.models;

import android.text.TextUtils;

import com.alrotec.AppContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SiPromo extends SiPromoBase
{
    private final static SimpleDateFormat DateFormat=new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Joins expiry text, remaining redemptions and minimum spend with " - ". For example,
     * maxRedemptions "10", currentNumberOfRedemptions "3" and maxDollarsToSpend "15" give "7 out
     * of 10 left - 15.0 minimum order".
     */
    public String getDetails()
    {
        StringBuilder result=new StringBuilder();

        try
        {
            // endDate must be yyyy-MM-dd. If it fails to parse, the counts are skipped too and an
            // empty string is returned. A missing or non-numeric count or spend ends the details
            // there, keeping what was built before it.
            Date expire=SiPromo.DateFormat.parse(this.endDate);
            Calendar oneMonth=Calendar.getInstance();
            oneMonth.add(Calendar.MONTH,1);
            Date nextMonth=oneMonth.getTime();

            if(expire.compareTo(nextMonth)<0)
                result.append("Expires ")
                        .append(AppContext.howFarInWords(expire.getTime()-new Date().getTime()));

            int total=Integer.parseInt(this.maxRedemptions);
            int remaining=total-Integer.parseInt(this.currentNumberOfRedemptions);
            float spend=Float.parseFloat(this.maxDollarsToSpend);

            if(total>0)
            {
                if(result.length()>0)
                    result.append(" - ");

                result.append(remaining).append(" out of ")
                        .append(total).append(" left");
            }

            if(spend>0.0f)
            {
                if(result.length()>0)
                    result.append(" - ");

                result.append(spend).append(" minimum order");
            }
        }
        catch(ParseException|NumberFormatException|NullPointerException e)
        {
        }

        return result.toString();
    }

    public String getDescriptionWithPoints()
    {
        // Return description with points if available
        return(TextUtils.isEmpty(this.points)?this.description:
                String.format("%s - %s pts",this.description,this.points));
    }

    @Override
    public String toString()
    {
        return(this.getDescriptionWithPoints());
    }
}
