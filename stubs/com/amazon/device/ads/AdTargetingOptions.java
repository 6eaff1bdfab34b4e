// Stand-in for Amazon's AdTargetingOptions: keeps the geo-location choice.
package com.amazon.device.ads;

public class AdTargetingOptions {

	boolean geoLocation;

	public AdTargetingOptions enableGeoLocation(boolean enable) {
		geoLocation = enable;
		return this;
	}
}
