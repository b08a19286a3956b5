/*
 * Serializable store record with id, code, name, segment and coordinates kept as strings.
 * getDistance lazily turns the coordinates into a distance from the configured location and caches
 * it. The static getLocationPosition builds and caches the current store's position for the whole
 * class. Equality is by store id, ignoring case.
 */
package com.jalvetix.v4.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.jalvetix.v4.utils.Localizator;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.io.Serializable;

public class Store implements Serializable {


	private String storeId;
	private String storeCode;
	private String storeName;
	private String segmentCode;
	private String segmentLabel;
	
	private String latitude;
	private String longitude;

	private Integer distance;

    /**
     * Shared by all stores and, being static, not serialized. Nothing in this class resets it once
     * set, so it keeps the first current store's position.
     */
    private static LatLng locationPosition;



	/**
	 * False whenever this store's id is null; otherwise the other store's id is compared ignoring
	 * case.
	 */
	@Override
    public boolean equals (Object object) {
		Store st = (Store) object;
        boolean result = false;
        if (getStoreId() != null) {
        	result =  st.getStoreId().equalsIgnoreCase(getStoreId());
        }
        return result;
    }

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	/**
	 * Computes the distance on first use from the configured location to the parsed coordinates in
	 * unit "K", truncates it to int (3.7 becomes 3) and caches it. A missing or unparsable
	 * coordinate lands in the catch.
	 */
	public Integer getDistance() {
		if (distance == null) {
            try {
                setDistance((int) Localizator.calculateDistance(
                        JalvetixConfig.getInstance().getLocation(),
                        Double.parseDouble(this.getLatitude()),
                        Double.parseDouble(this.getLongitude()), "K"));
            } catch (Exception e) {
					LogGrp.e("Error recuperando distancia store "
								+ this.getSegmentLabel());
                        // Valor por defecto sin guardarlo, para reintentar el cálculo la próxima vez
                        return 9999;
                    }
			return distance;
		} else {
			return distance;
		}

	}

	public void setDistance(Integer distance) {
		this.distance = distance;
	}

	/**
	 * Never returns null, so the segment comparator can compare any two stores.
	 */
	public String getSegmentLabel() {
		return segmentLabel == null ? "" : segmentLabel;
	}

	public void setSegmentLabel(String segmentLabel) {
		this.segmentLabel = segmentLabel;
	}

	public String getSegmentCode() {
		return segmentCode;
	}

	public void setSegmentCode(String segmentCode) {
		this.segmentCode = segmentCode;
	}

	public String getStoreCode() {
		return storeCode;
	}

	public void setStoreCode(String storeCode) {
		this.storeCode = storeCode;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

    /**
     * Returns the cached position or builds it from the current store's coordinates. On any
     * failure it returns null and leaves the cache empty, so the next call tries again.
     */
    public static LatLng getLocationPosition(Context context) {
        if (locationPosition != null){
            return locationPosition;
        }else {
            try {
                LogGrp.e("get latitude store " + JalvetixConfig.getInstance().getCurrentStore(context).getLatitude());
                locationPosition = new LatLng(Double.parseDouble(JalvetixConfig.getInstance().getCurrentStore(context).getLatitude()),
                        Double.parseDouble(JalvetixConfig.getInstance().getCurrentStore(context).getLongitude()));
                return locationPosition;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
