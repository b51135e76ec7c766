package com.alrotec.models;

public class SiMenuItem extends SiMenuItemBase {
	
	/**
	 * True for at most one size price and no modifier groups. Both lists must be non-null.
	 */
	public boolean hasNoConfigurationOptions() {
		return this.sizePrices.size() < 2 && this.allowedModifierGroups.size() == 0;
	}
	
	// this returns either a photo that is between 150 and 160 wide or null
	public SiPhoto smallPhoto() {
	    if ( this.photos != null && this.photos.size() > 0 ) {
	      for ( SiPhoto photo : this.photos ) {
	        try {
	          float width = Float.parseFloat(photo.width);
	          // Strict bounds: widths of exactly 150 or 160 do not match.
	          if ( width > 150 && width < 160 ) return photo;
	        } catch ( Exception e ) {}
	      }
	    }
	    return null;
	}
	
	// this returns either a photo that is wider than 630 or null
	public SiPhoto largePhoto() {
	    if ( this.photos != null && this.photos.size() > 0 ) {
	      for ( SiPhoto photo : this.photos ) {
	          try {
	            float width = Float.parseFloat(photo.width);
	            // The first photo wider than 630 in list order wins; 630 itself does not.
	            if ( width > 630 ) return photo;
	          } catch ( Exception e ) {}
	      }
	    }
	    return null;
	}

}
