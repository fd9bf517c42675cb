/*
 * Wraps a list of LocationModel objects under the JSON key locations; its only constructor is
 * private.
 */
package com.renratro.android.util.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LocationModelList {
	
	@SerializedName("locations")
	private List<LocationModel> mLocations;
		
	private LocationModelList(List<LocationModel> locations) {
		mLocations = locations;
	}


}
