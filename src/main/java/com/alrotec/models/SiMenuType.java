/*
 * Reports whether any item in this menu type has at least one photo attached.
 */
package com.alrotec.models;

public class SiMenuType extends SiMenuTypeBase {
	
	public boolean hasPhotos() {
	    for ( SiMenuItem menuItem : this.menuItems ) {
	      if (menuItem.photos != null && menuItem.photos.size() > 0) {
	    	  return true;	
	      }
	    }
	    return false;
	}

}
