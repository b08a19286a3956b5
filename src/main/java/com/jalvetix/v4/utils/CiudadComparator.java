/*
 * Orders stores by segment label, case-sensitively, with a null label treated as empty.
 */
package com.jalvetix.v4.utils;

import com.jalvetix.v4.model.Store;

import java.util.Comparator;

public class CiudadComparator implements Comparator<Store> {

	@Override
	public int compare(Store ciudad1, Store ciudad2) {

		return ciudad1.getSegmentLabel().compareTo(ciudad2.getSegmentLabel());
	}

}
