/*
 * Concrete charity settings model; parsing and copying come from SiSkinCharityInfoBase.
 */
package com.alrotec.models;

public class SiSkinCharityInfo extends SiSkinCharityInfoBase 
{
	public SiSkinCharityInfo() 
	{
		super();		
	}
}
