/*
 * Orders stores by ascending distance, which getDistance computes on first use; any exception
 * during comparison is printed and treated as equal.
 */
package com.jalvetix.v4.utils;

import com.jalvetix.v4.model.Store;

import java.util.Comparator;

public class CiudadComparatorByLocation implements Comparator<Store> {
	@Override
	public int compare(Store p1, Store p2) {
        //ascending order
        try{
		return p1.getDistance().compareTo(p2.getDistance());
        }catch (Exception eio){
            eio.printStackTrace();
            return 0;
        }
	}
}
