/*
 * Concrete size model; parsing and copying come from SiSizeBase unchanged.
 */
package com.alrotec.models;

public class SiSize extends SiSizeBase {

	public SiSize() 
	{
		super();		
	}
}
