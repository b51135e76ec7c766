/*
 * The argument is never read, so parsing yields an empty object for any input, null included.
 */
package com.alrotec.models;

import org.json.JSONObject;

/**
 * A store's hours for today, the "todays_hours" object of a merchant. Nothing reads its keys, so
 * none are kept.
 */
public class SiTodaysHours extends BaseModel
{
	static public SiTodaysHours fromJSONObject(JSONObject jsonObject)
	{
		return new SiTodaysHours();
	}
}
