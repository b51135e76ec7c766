/*
 * Holds one airport area record as strings and builds it from parsed JSON. fromJSONArray hands
 * each element to fromJSONObject, which copies each known key with toString and leaves a field
 * null when its key is missing or reading it throws. An element that fails is logged and skipped,
 * so the result can be shorter than the input. After the fields are set, the initWithJSONObject
 * hook runs, which is empty here. duplicate copies the six parsed fields into a new instance.
 */
package com.alrotec.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiAirportAreaBase extends BaseModel {
	private static final long serialVersionUID = 1L;

	public String airportId;
	public String created;
	public String id;
	public String logicalDelete;
	public String modified;
	public String name;

	public String jsonString;

	public SiAirportAreaBase() {
	}

	public static ArrayList<SiAirportArea> fromJSONArray(JSONArray list) {
		ArrayList<SiAirportArea> objects = new ArrayList<SiAirportArea>();
        for (int i=0; i < list.length(); i++) {
            try {
            	objects.add(SiAirportArea.fromJSONObject(list.getJSONObject(i)));
            } catch (Exception e){
				e.printStackTrace();
            }
        }
        return objects;
	}

	public static SiAirportArea fromJSONObject(JSONObject obj) {
		Log.w("SiAirportAreaBase", "JSONObject");
		SiAirportArea object = new SiAirportArea();

        try {
        	object.airportId = obj.get("airport_id").toString();
        } catch (Exception e) {
        }

        try {
        	object.created = obj.get("created").toString();
        } catch (Exception e) {
        }

        try {
        	object.id = obj.get("id").toString();
        } catch (Exception e) {
        }

        try {
        	object.logicalDelete = obj.get("logical_delete").toString();
        } catch (Exception e) {
        }

        try {
        	object.modified = obj.get("modified").toString();
        } catch (Exception e) {
        }

        try {
        	object.name = obj.get("name").toString();
        } catch (Exception e) {
        }

        // Runs after the keyed fields are set, so a subclass override can read or adjust them;
        // here it does nothing.
        object.initWithJSONObject(obj);

        return object;

	}

	public void initWithJSONObject(JSONObject obj) {
	}

	public SiAirportArea duplicate() {
		SiAirportArea airportArea = new SiAirportArea();

		airportArea.airportId = this.airportId;
		airportArea.created = this.created;
		airportArea.id = this.id;
		airportArea.logicalDelete = this.logicalDelete;
		airportArea.modified = this.modified;
		airportArea.name = this.name;

		return airportArea;
	}



}
