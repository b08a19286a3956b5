/*
 * Holds one coupon's order, code, state, date, pool and display fields, plus a list of redemption
 * locations. Apart from the accessors, getClosestLocation picks one of those locations and caches
 * it in closestLocation. It picks the one nearest the device location held by JalvetixConfig when
 * that is known, and the first entry otherwise. Being Serializable, a Coupon can only be
 * serialized if every field type, Loc included, is serializable too.
 */
package com.jalvetix.v4.model;

import android.location.Location;

import com.jalvetix.v4.utils.Localizator;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Coupon implements Serializable{
	private String shortDescription;
	private boolean isHeader = false;
	private String orderId;
        private String parentShortTitle;
	private String condiciones;
	private String address;
	private String otherAdress;
    private String couponCode;
    private String couponState;
    private String orderState;
    private String incrementId;
    private String createdOn;
    private String featured;
    private String storeId;
    private String title;
    private String localizable;
    private String mainCategory;
    private String idPool;
    private String urlPdf;
    private String barCode;
    private String instructionsIdPool;
    private Date endDate;
    private Date startDate;
    private ArrayList<Loc> cuponLocations;
    /**
     * Cache written by getClosestLocation and setClosestLocation; it is not cleared at the start
     * of a getClosestLocation call.
     */
    private Loc closestLocation;
    private String buyType;
    private boolean isGift, ismultiproduct;
    private String showCuponDates, allowRedemption, productUrl, productId, imageUrl, couponForEmail,shippingPrice;


    public boolean isIsmultiproduct() {
        return ismultiproduct;
    }

    public void setIsmultiproduct(boolean ismultiproduct) {
        this.ismultiproduct = ismultiproduct;
    }

    public String getMainCategory() {
        return mainCategory;
    }

    public String getShippingPrice() {
        return shippingPrice;
    }

    public void setShippingPrice(String shippingPrice) {
        this.shippingPrice = shippingPrice;
    }

    public String getCouponForEmail() {
        return couponForEmail;
    }

    public void setCouponForEmail(String couponForEmail) {
        this.couponForEmail = couponForEmail;
    }

    public void setMainCategory(String mainCategory) {
        this.mainCategory = mainCategory;
    }
    public  String getParentShortTitle(){
        return parentShortTitle;
    }
    public void setParentShortTitle(String parentShortTitle) {
        this.parentShortTitle = parentShortTitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCreatedOn() {
		return createdOn;
	}
	public String getOtherAdress() {
		return otherAdress;
	}

	public void setOtherAdress(String otherAdress) {
		this.otherAdress = otherAdress;
	}
	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}    
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getCondiciones() {
		return condiciones;
	}
	public void setCondiciones(String condiciones) {
		this.condiciones = condiciones;
	}
	public String getFeatured() {
		return featured;
	}
	public void setFeatured(String featured) {
		this.featured = featured;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getShortDescription() {
		return shortDescription;
	}
	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getCouponCode() {
		return couponCode;
	}

	public String getProductUrl() {
		return productUrl;
	}

	public void setProductUrl(String productUrl) {
		this.productUrl = productUrl;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}
	public String getCouponState() {
		return couponState;
	}
	public void setCouponState(String couponState) {
		this.couponState = couponState;
	}
	public String getOrderState() {
		return orderState;
	}
	public void setOrderState(String orderState) {
		this.orderState = orderState;
	}
	public String getIncrementId() {
		return incrementId;
	}
	public void setIncrementId(String incrementId) {
		this.incrementId = incrementId;
	}
	public String getStoreId() {
		return storeId;
	}
	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getLocalizable() {
		return localizable;
	}

	public void setLocalizable(String localizable) {
		this.localizable = localizable;
	}

	public String getIdPool() {
		return idPool;
	}
	public void setIdPool(String idPool) {
		this.idPool = idPool;
	}
	public String getUrlPdf() {
		return urlPdf;
	}
	public void setUrlPdf(String urlPdf) {
		this.urlPdf = urlPdf;
	}	
	public String getBarCode() {
		return barCode;
	}
	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}
	public String getInstructionsIdPool() {
		return instructionsIdPool;
	}
	public void setInstructionsIdPool(String instructionsIdPool) {
		this.instructionsIdPool = instructionsIdPool;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public boolean isHeader() {
		return isHeader;
	}
	public void setHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}

	public ArrayList<Loc> getCuponLocations() {
		return cuponLocations;
	}

	public void setCuponLocations(ArrayList<Loc> cuponLocations) {
		this.cuponLocations = cuponLocations;
	}

	public String getBuyType() {
		return buyType;
	}

	public void setBuyType(String buyType) {
		this.buyType = buyType;
	}

	public boolean isGift() {
		return isGift;
	}

	public void setGift(boolean gift) {
		isGift = gift;
	}

	public String getShowCuponDates() {
		return showCuponDates;
	}

	public void setShowCuponDates(String showCuponDates) {
		this.showCuponDates = showCuponDates;
	}

	public String getAllowRedemption() {
		return allowRedemption;
	}

	public void setAllowRedemption(String allowRedemption) {
		this.allowRedemption = allowRedemption;
	}

	/**
	 * Walks every location, and when a device location exists keeps the one with the smallest
	 * distance reported by Localizator.calculateDistance. Without a device location it takes the
	 * first entry. An empty list leaves the cached field as it was, which is null on a new coupon.
	 */
	public Loc getClosestLocation() {
		// Start of the running minimum; the first location whose distance falls below it replaces
		// closestLocation.
		double distance = 99999999;
		// cuponLocations must be set before this call, because size() is invoked on it directly.
		for (int i = 0; i < this.getCuponLocations().size(); i++){
			Loc loc = new Loc();
			// The provider name is just the loop index; only the coordinates feed the distance
			// call.
			Location placeLocation = new Location(Integer.toString(i));
			try {
				// Each entry is turned into JSON by the shared gson and read back by the keys
				// latitude, longitude and address. A missing coordinate makes optString return an
				// empty string, and parseDouble then throws NumberFormatException, which the
				// JSONException catch does not stop.
				String json = JalvetixConfig.getInstance().gson.toJson(getCuponLocations().get(i));
				JSONObject ob = new JSONObject(json);
				loc.setLatitude(Double.parseDouble(ob.optString("latitude")));
				loc.setLongitude(Double.parseDouble(ob.optString("longitude")));
				loc.setAddress(ob.optString("address"));
				placeLocation.setLatitude(Double.parseDouble(ob.optString("latitude")));
				placeLocation.setLongitude(Double.parseDouble(ob.optString("longitude")));
				// Distances are compared only when JalvetixConfig has a device location; otherwise
				// each entry is parsed and discarded.
				if ( JalvetixConfig.getInstance().getLocation() != null){
					Location deviceLocation = new Location("t");
					deviceLocation.setLatitude(JalvetixConfig.getInstance().getLocation().getLatitude());
					deviceLocation.setLongitude(JalvetixConfig.getInstance().getLocation().getLongitude());

					// Strict less-than keeps the earlier location on a tie. For example, distances
					// 5, 3 and 3 leave the second location selected.
					if (Localizator.calculateDistance(deviceLocation, placeLocation) < distance) {
						closestLocation = new Loc();
						closestLocation.setLatitude(placeLocation.getLatitude());
						closestLocation.setLongitude(placeLocation.getLongitude());
						closestLocation.setAddress(loc.getAddress());
						distance = Localizator.calculateDistance(deviceLocation, placeLocation);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// This fallback for a missing device location needs a non-empty list. It takes entry 0 as
		// is, regardless of distance.
		if ( JalvetixConfig.getInstance().getLocation() == null && getCuponLocations().size() > 0){
			String json = JalvetixConfig.getInstance().gson.toJson(getCuponLocations().get(0));
			try {
				JSONObject ob = new JSONObject(json);
				closestLocation = new Loc();
				closestLocation.setLatitude(Double.parseDouble(ob.optString("latitude")));
				closestLocation.setLongitude(Double.parseDouble(ob.optString("longitude")));
				closestLocation.setAddress(ob.optString("address"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return closestLocation;
	}

	public void setClosestLocation(Loc closestLocation) {
		this.closestLocation = closestLocation;
	}

}
