/*
 * Adds display strings and a delivery-range lookup to a saved delivery address.
 * getDeliveryChargeToMerchant asks WebService for the charge to a merchant and, on success,
 * updates isInDeliveryRange and deliveryCharge, alerts the user when out of range, then broadcasts
 * NEW_DELIVERY_LOCATION so listeners read the new values.
 */
package com.alrotec.models;

import com.alrotec.AppContext;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;

import org.json.JSONException;
import org.json.JSONObject;

public class SiDeliveryLocation extends SiDeliveryLocationBase {

    //region Static Variables
    public static String NEW_DELIVERY_LOCATION = "NEW_DELIVERY_LOCATION";
    //endregion

    //region Properties
    public boolean isInDeliveryRange;
    /**
     * Set only by the delivery charge callback; 0 when the address is out of range.
     */
    public float deliveryCharge;
    //endregion


    public String addressString() {
        String retval = "";
        if (address1 != null) {
            retval = address1;
        }
        // Example: "1 Main St", "Apt 2", "Springfield", "12345", "5550100" gives "1 Main St Apt 2,
        // Springfield 12345- 5550100"; empty parts are skipped.
        if (address2 != null && address2.length() > 0) {
            retval = retval.concat(" " + address2);
        }
        if (city != null && city.length() > 0) {
            retval = retval.concat(", " + city);
        }
        if (zip != null && zip.length() > 0) {
            retval = retval.concat(" " + zip);
        }
        if (phoneNo != null && phoneNo.length() > 0) {
            retval = retval.concat("- " + phoneNo);
        }
        return retval;
    }

    public void getDeliveryChargeToMerchant(String merchant_id) {
        WebService service = new WebService();
        // Uses userAddrId from the base class; the answer arrives later through the delegate, not
        // as a return value.
        service.getDeliveryChargeToMerchant(merchant_id, userAddrId);
        service.delegate = new WebServiceDelegate() {
            @Override
            public void serviceSucceededWithObject(WebService webservice, Object object) {
                JSONObject json_object = (JSONObject) object;
                try {
                    isInDeliveryRange = json_object.getBoolean("is_in_delivery_range");
                    if (isInDeliveryRange) {
                        deliveryCharge = (float) json_object.getDouble("price");
                    } else {
                        deliveryCharge = 0;
                        String message = "We are sorry the address " + shortAddressString() + " appears to be outside the delivery area.";
                        AppContext.simpleAlertWithTitleAndMessage("Outside Delivery Area", message);
                    }
                    // Fires for both in-range and out-of-range answers; a response missing
                    // is_in_delivery_range throws before this and sends no notification.
                    AppContext.notifyChange(NEW_DELIVERY_LOCATION);
                } catch (JSONException e) {
                }
            }

            // On failure nothing changes, so the previous range and charge remain.
            @Override
            public void serviceFailedWithObject(Object json_object) {
            }

        };
    }

    public String shortAddressString() {
        String retval = "";
        if (address1 != null) {
            retval = address1;
        }

        // Only null is checked here, so an empty city still adds ", ".
        if (city != null) {
            retval = retval.concat(", " + city);
        }
        if (zip != null) {
            retval = retval.concat(" " + zip);
        }

        return retval;
    }

}
