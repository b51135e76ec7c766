/*
 * Reads loyaltyPoints as an int, giving 0 when null, "null" or non-numeric.
 */
package com.alrotec.models;

public class SiBrandLoyalty extends SiBrandLoyaltyBase {


    public int getLoyaltyPoints() {
        int retval = 0;
        try {
            retval = Integer.parseInt(loyaltyPoints);
        } catch (Exception | Error e) {
        }
        return retval;
    }

}
