/*
 * Maps an airport record between JSON and an object whose fields all hold text. fromJSONArray
 * feeds each array element to fromJSONObject, which copies one key at a time and then calls the
 * initWithJSONObject hook, so subclasses can read extra keys once the shared fields are set.
 * duplicate copies every field except jsonString into a new SiAirport.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiAirportBase extends BaseModel {
    private static final long serialVersionUID = 1L;
    //region Fields
    public String address;
    public String city;
    public String code;
    public String created;
    public String displayName;
    public String id;
    public String lat;
    public String lng;
    public String logicalDelete;
    public String modified;
    public String name;
    public String state;
    public String zip;
    public String jsonString;
    //endregion

    public static ArrayList<SiAirport> fromJSONArray(JSONArray jsonArray) {
        // The result holds one entry per element that parsed; an element that is not an object is
        // printed and skipped, so the list can be shorter than the input. A null array throws from
        // length() before the loop starts.
        ArrayList<SiAirport> objects = new ArrayList<SiAirport>();
        for (int i = 0; i < jsonArray.length(); i += 1) {
            try {
                objects.add(SiAirport.fromJSONObject(jsonArray.getJSONObject(i)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return objects;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public static SiAirport fromJSONObject(JSONObject jsonObject) {
        Log.w("SiAirportBase", "JSONObject");
        // Built as the SiAirport subclass, so callers get the concrete type even though the parser
        // lives in the base.
        SiAirport object = new SiAirport();
        try {
            // Each key is read in its own try: a missing key makes get throw, the field stays
            // null, and later keys are still read. A JSON null arrives as the text "null", and
            // numbers such as lat and lng become their decimal text, e.g. 40.5 becomes "40.5".
            object.address = jsonObject.get("address").toString();
        } catch (Exception ex) {
        }
        try {
            object.city = jsonObject.get("city").toString();
        } catch (Exception ex) {
        }
        try {
            object.code = jsonObject.get("code").toString();
        } catch (Exception ex) {
        }
        try {
            object.created = jsonObject.get("created").toString();
        } catch (Exception ex) {
        }
        try {
            object.displayName = jsonObject.get("display_name").toString();
        } catch (Exception ex) {
        }
        try {
            object.id = jsonObject.get("id").toString();
        } catch (Exception ex) {
        }
        try {
            object.lat = jsonObject.get("lat").toString();
        } catch (Exception ex) {
        }
        try {
            object.lng = jsonObject.get("lng").toString();
        } catch (Exception ex) {
        }
        try {
            object.logicalDelete = jsonObject.get("logical_delete").toString();
        } catch (Exception ex) {
        }
        try {
            object.modified = jsonObject.get("modified").toString();
        } catch (Exception ex) {
        }
        try {
            object.name = jsonObject.get("name").toString();
        } catch (Exception ex) {
        }
        try {
            object.state = jsonObject.get("state").toString();
        } catch (Exception ex) {
        }
        try {
            object.zip = jsonObject.get("zip").toString();
        } catch (Exception ex) {
        }
        // Runs last, so an override sees the fully populated object.
        object.initWithJSONObject(jsonObject);
        return object;
    }


    /**
     * Empty hook; an override receives the same JSON object the fields above were read from.
     */
    public void initWithJSONObject(JSONObject jsonObject) {

    }

    /**
     * Shallow copy: the new object shares the same immutable strings, and jsonString is left null.
     */
    public SiAirport duplicate() {
        SiAirport duplicate = new SiAirport();
        duplicate.address = this.address;
        duplicate.city = this.city;
        duplicate.code = this.code;
        duplicate.created = this.created;
        duplicate.displayName = this.displayName;
        duplicate.id = this.id;
        duplicate.lat = this.lat;
        duplicate.lng = this.lng;
        duplicate.logicalDelete = this.logicalDelete;
        duplicate.modified = this.modified;
        duplicate.name = this.name;
        duplicate.state = this.state;
        duplicate.zip = this.zip;
        return duplicate;
    }
}
