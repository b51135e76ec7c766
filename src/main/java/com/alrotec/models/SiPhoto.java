/*
 * Concrete photo model whose JSON parsing and copying come from SiPhotoBase.
 */
package com.alrotec.models;

public class SiPhoto extends SiPhotoBase {

	public SiPhoto() 
	{
		super();		
	}
}
