/*
 * Adds numeric readers for the string points and price that SiSizePriceBase parses.
 */
package com.alrotec.models;

public class SiSizePrice extends SiSizePriceBase
{
    /**
     * Falls back to 0 on null or bad text, so "12.5" gives 0.
     */
    public int getPoints()
    {
        int result=0;

        try
        {
            result=Integer.parseInt(this.points);
        }
        catch(Exception | Error ignore)
        {
        }

        return result;
    }

    public float getPrice()
    {
        float result=0.0f;

        try
        {
            result=Float.parseFloat(this.price);
        }
        catch(Exception | Error ignore)
        {
        }

        return result;
    }
}
