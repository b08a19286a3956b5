/*
 * Holds one deal as decoded by Gson from the web service, and derives display and cart values from
 * it. A child variant points to its root deal through parent, and many getters return the root's
 * value once parent is set, so variants share the root's text, dates, location and flags. Raw Gson
 * arrays for geolocations, multi-options, attributes, media gallery and children are turned back
 * into JSON array strings and cached. These can then be parsed lazily into typed lists such as Loc
 * and MultiOption. Dates, distance and the nearest location are computed on first use and cached
 * in fields, with the current-time value and 99999 standing in when data is missing. Cart limits,
 * stock and rank arrive as strings and are parsed to ints with fixed defaults.
 */
package com.jalvetix.v4.model;

import android.content.Context;
import android.location.Location;
import android.text.Html;

import com.google.gson.annotations.SerializedName;
import com.jalvetix.v4.exceptions.JalvetixAppException;
import com.jalvetix.v4.utils.Localizator;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model for the deal object.
 * 
 */
public class Deal implements Serializable {

	/**
	 * Nested price block; when present, getPrice, getSpecialPrice and getDiscount copy its values
	 * into the local price fields on every call.
	 */
	@SerializedName("prices")
	private DealPrice prices;
	@SerializedName("ratings")
	private Rating rating;
	private String noPurchasableCode;
	private String noPurchasableMessage;

	@SerializedName("usesIdpool")
	private String idPool;
	@SerializedName("instructionsIdPool")
	private String instructionsIdPool;

	public String query;

	public List<Deal> response;

	@SerializedName("address")
	private String address;
	@SerializedName("hidePrice")
	private String hidePrice;
	@SerializedName("showExtraForm")
	private String extraForm;

	@SerializedName("showBillingForm")
	private String billingForm;
	@SerializedName("showInsuranceForm")
	private String insuranceForm;
	@SerializedName("otherAddresses")
	private String otheraddress;

	/**
	 * Raw Gson-decoded entries; getGeoLocationsStrings turns them back into JSON so
	 * getArrayGeoLocations can read them.
	 */
	@SerializedName("geoLocations")
	private Object[] geoLocations;

	@SerializedName("description")
	private String desc;

	int selectionneeded = 0;

	public int getSelectionneeded() {
		return selectionneeded;
	}

	public void setSelectionneeded(int selectionneeded) {
		this.selectionneeded = selectionneeded;
	}

	/**
	 * Once a parent is set, the parent's description is returned and this deal's own desc is
	 * ignored.
	 */
	public String getDesc() {

		if (getParent() != null) {
			return getParent().getDesc();
		}

		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * Campo visual para la distancia
	 */
	private Double distanceToMap;

	public Double getDistanceToMap() {
		return distanceToMap;
	}

	public void setDistanceToMap(Double distanceToMap) {
		this.distanceToMap = distanceToMap;
	}

	/**
	 * Case-insensitive linear search over the children; with no children it always throws
	 * DEAL_NOT_FOUND. Each child must carry a productId, because equalsIgnoreCase is called on it.
	 */
	public Deal getDealByChildId(String id) throws JalvetixAppException {
		for (Deal item : getChildProducts()) {
			if (item.getProductId().equalsIgnoreCase(id)) {
				return item;
			}
		}
		throw new JalvetixAppException(JalvetixAppException.DEAL_NOT_FOUND);
	}

	@SerializedName("dealType")
	private String tipo;

	/**
	 * Null becomes an empty string, so callers such as isPermanent can compare it without a null
	 * check.
	 */
	public String getTipo() {
		return (tipo == null ? "" : tipo);
	}

	@SerializedName("shortTitle")
	private String titleDescription;

	@SerializedName("locationSummary")
	private LocationSummary locationSummary;

	public LocationSummary getLocationSummary() {
		return locationSummary;
	}

	public void setLocationSummary(LocationSummary locationSummary) {
		this.locationSummary = locationSummary;
	}

	private String couponStartMode;

	/**
	 * For a child this always reads the root's mode.
	 */
	public String getCouponStartMode() {
		if (getParent() != null) {
			return getParent().getCouponStartMode();
		}
		return couponStartMode;
	}

	public void setCouponStartMode(String couponStartMode) {
		this.couponStartMode = couponStartMode;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	private String visibility = "";

	public String getVisibility() {
		return visibility;
	}

	public String getTitleDescription() {
		return (titleDescription == null ? "" : titleDescription);
	}

	public void setTitleDescription(String titleDescription) {
		this.titleDescription = titleDescription;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	private boolean dealdehoy = false;

	/**
	 * Starts as an empty string, so getDealTime computes a value only after setDealTime(null) has
	 * been called.
	 */
	private String dealTime = "";

	/**
	 * When the cached text is null, it is built by tm.calcTime from the current time to getEndDate
	 * and stored. Later calls reuse it even as time passes.
	 */
	public String getDealTime() {
		if (dealTime == null) {
			JalvetixConfig.getInstance();
			dealTime = JalvetixConfig.tm.calcTime(new Date(), getEndDate());
		}
		return dealTime;
	}

	public void setDealTime(String dealTime) {
		this.dealTime = dealTime;
	}

	@SerializedName("mainAttribute")
	private String mainCategory;

	@SerializedName("sku")
	private String sku;

	@SerializedName("attributes")
	private Object[] attributes;

	/**
	 * -1 is the default until setNivellDetall stores a level.
	 */
	private Integer nivellDetall = -1;

	@SerializedName("tradeName")
	private String tradeName;

	public String getTradeName() {
		return tradeName;
	}

	public void setTradeName(String tradeName) {
		this.tradeName = tradeName;
	}

	@SerializedName("stock")
	private String stock;

	private Category category;

	private Integer distance;

	@SerializedName("localization")
	private String localization;

	@SerializedName("productId")
	private String productId;

	private String layout;

	@SerializedName("storeId")
	private String store_id;

	private String originalStoreId;

	@SerializedName("image")
	private String image;

	@SerializedName("hasOptions")
	private String hasoptions;

	@SerializedName("shoppingcartMax")
	private String maxCartSell;

	@SerializedName("shoppingcartMin")
	private String minimCartSell;

	@SerializedName("shoppingMultipleOf")
	private String multipleCartSell;

	@SerializedName("featured")
	private String featured;
	@SerializedName("websiteId")
	private String websiteId;
	@SerializedName("title")
	private String title;

	@SerializedName("shortDescription")
	private String description;

	@SerializedName("rank")
	private String rank;

	/**
	 * A null or empty rank counts as 0; otherwise the string is parsed, so "12" gives 12 and a
	 * non-numeric value throws NumberFormatException.
	 */
	public Integer getRank() {
		if ((rank == null) || (rank.equalsIgnoreCase(""))) {
			return 0;
		}
		return Integer.parseInt(rank);
	}

	/**
	 * Stored as a string to match the JSON field that Gson fills.
	 */
	public void setRank(int rank) {
		this.rank = String.valueOf(rank);
	}

	@SerializedName("serviticket")
	private String serciticket;

	@SerializedName("terms")
	private String terms;

	@SerializedName("multiOptions")
	public Object[] multiOptions;

	/**
	 * Gson fills this list from multiProduct; a child delegates to this deal only after setParent
	 * has been called on it.
	 */
	@SerializedName("multiProduct")
	private List<Deal> childProducts;

	// =================specials

	@SerializedName("insuranceProductId")
	private String insuranceId;

	@SerializedName("isInStock")
	private String isInStock;

	@SerializedName("isMultiProduct")
	private String isMultiproduct;

	@SerializedName("initialDate")
	private String initialDateMin;

	@SerializedName("finalDate")
	private String stringFinalDate;

	// ============

	@SerializedName("couponStartDate")
	private String stringStartDate;

	@SerializedName("couponEndDate")
	private String stringEndDate;

	/**
	 * Caches filled by getStartDate, getEndDate and getInitialDate after parsing the matching
	 * string fields.
	 */
	private Date startDate;
	private Date endDate;
	private Date initialDateDate;

	private Date finalParentDate;

	private String insurancePrice;

	private Loc location;

	private Deal parent;

	@SerializedName("orderSort")
	private String orderSort;

	private boolean configured;

	private String usesShipping;

	/**
	 * Created eagerly; the getter also recreates it if it was set to null.
	 */
	private ArrayList<DefinitionMultiOption> selectedDefinitions = new ArrayList<DefinitionMultiOption>();
	private ArrayList<PayMethod> payMethodsArray;
	ArrayList<String> arrayShipping;

	@SerializedName("topDeal")
	private Boolean topDeal;

	private String shippingStore;
	private ArrayList<String> shippingInfo;
	private String shippingStringInfo;
	/**
	 * Starts empty and is filled lazily by getArrayGeoLocations from geoLocationsStrings.
	 */
	private ArrayList<Loc> arrayGeoLocations = new ArrayList<Loc>();
	private String geoLocationsStrings;
	private String multiOpitionString;
	private ArrayList<MultiOption> arrayMultiOptions;
	private String mediaGalleryString;
	private String shippingStoreInfo;

	private String insuranceConditions;
	private String incrementId;
	private boolean purchasable = true;

	private ArrayList<String> features;
	private String attributesString;
	private String featuresString;
	private String childProductsString;
	@SerializedName("successDetails")
	private String successDetails;

	private String imagePanoramic;
	private String restrictionVouchers;

	public String getRestrictionVouchers() {
		if (this.getParent() != null) {
			return restrictionVouchers;
		}
		return restrictionVouchers;
	}

	public void setRestrictionVouchers(String restrictionVouchers) {
		this.restrictionVouchers = restrictionVouchers;
	}

	/**
	 * Gson decodes JSON numbers inside an Object[] as Double, so each attribute is cast and
	 * truncated to its integer text: 12.0 becomes "12". A non-numeric element would throw
	 * ClassCastException. Children always return the root's list.
	 */
	public ArrayList<String> getAttributesCategory() {
		if (this.getParent() != null) {
			return this.getParent().getAttributesCategory();
		} else {
			ArrayList<String> attrcat = new ArrayList<String>();
			if (this.attributes != null) {
				for (Object de : this.attributes) {
					Double attributeId = (Double) de;
					attrcat.add(Integer.toString(attributeId.intValue()));
				}
			}
			return attrcat;
		}
	}

	public ArrayList<String> getFeatures() {
		if (this.features == null) {
			this.features = new ArrayList<String>();
		}
		return this.features;
	}

	public void setFeatures(ArrayList<String> features) {
		this.features = features;
	}

	public String getSuccessDetails() {
		return (this.successDetails == null ? "" : this.successDetails);
	}

	public void setSuccessDetails(String successDetails) {
		this.successDetails = successDetails;
	}

	public String getLocalization() {
		return localization;
	}

	public void setLocalization(String localization) {
		this.localization = localization;
	}

	/**
	 * The parent's value takes precedence. If there is no parent, or the parent gives null or "",
	 * this deal's own value is used, and null falls back to "9999". For example, a parent value of
	 * "" and an own null give "9999", while an own "" gives "".
	 */
	public String getMainCategory() {

		String mainCategory = "";

		// precedencia
		if (this.parent != null) {
			mainCategory = this.parent.getMainCategory();
		}

		// Si no hay padre o no tiene main Attribute
		if ((mainCategory == null) || (mainCategory.equalsIgnoreCase(""))) {
			if (this.mainCategory == null) {
				mainCategory = "9999";
			} else {
				mainCategory = this.mainCategory;
			}

		}
		return mainCategory;
	}

	public void setMainCategory(String mainCategory) {
		this.mainCategory = mainCategory;
	}

	/**
	 * For a child this always returns the root's sku.
	 */
	public String getSku() {
		if (getParent() != null) {
			return getParent().getSku();
		}
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public Object[] getGeoLocations() {
		return geoLocations;
	}

	public void setGeoLocations(Object[] geoLocations) {
		this.geoLocations = geoLocations;
	}

	public Integer getNivellDetall() {
		return this.nivellDetall;
	}

	public void setNivellDetall(Integer nivell) {
		this.nivellDetall = nivell;
	}

	/**
	 * When nothing is stored, a fresh default list "1" to "4" is returned without being kept, so
	 * changes to that list are lost. getPrimaryShipingInfo returns the raw field, which may be
	 * null.
	 */
	public ArrayList<String> getShipingInfo() {
		if (this.shippingInfo == null) {
			ArrayList<String> data = new ArrayList<String>();
			data.add("1");
			data.add("2");
			data.add("3");
			data.add("4");
			return data;
		}
		return shippingInfo;
	}

	public ArrayList<String> getPrimaryShipingInfo() {
		return shippingInfo;
	}

	public void setShipingInfo(ArrayList<String> shipingInfo) {
		shippingInfo = shipingInfo;
	}

	/**
	 * A null value is replaced with "0" and stored.
	 */
	public String getUsesShipping() {
		if (this.usesShipping == null) {
			usesShipping = "0";
		}
		return this.usesShipping;
	}

	public void setUsesShipping(String usesShipping) {
		this.usesShipping = usesShipping;
	}

	/**
	 * "0" is returned when no shipping store is set, but the field itself stays null.
	 */
	public String getShippingStore() {

		return (shippingStore == null ? "0" : shippingStore);
	}

	public void setShippingStore(String shippingStore) {
		this.shippingStore = shippingStore;
	}

	public String getOtheraddress() {
		return otheraddress;
	}

	public void setOtheraddress(String otheraddress) {
		this.otheraddress = otheraddress;
	}

	public String getShippingStoreInfo() {
		return shippingStoreInfo;
	}

	public void setShippingStoreInfo(String shippingStoreInfo) {
		this.shippingStoreInfo = shippingStoreInfo;
	}

	/**
	 * Only the first comma-separated id is used, so "12,34" gives "12". Lookup order is this
	 * deal's id, then the parent's id, then the app's current store for ctx. An empty store_id is
	 * returned as "", because the first check only tests for null.
	 */
	public String getStore_id(Context ctx) {
		String storeId = null;

		if (store_id != null) {
			// USamos el primero por si vienen comas
			String idTemp = store_id.split(",")[0];
			if (idTemp == null) {
				return store_id;
			} else {
				return idTemp;
			}
		}

		// Cojemos del padre si existe
		if ((getParent() != null) && (getParent().getStore_id(ctx) != null)) {
			storeId = getParent().getStore_id(ctx);
			String idTemp = storeId.split(",")[0];
			if (idTemp == null) {
				return storeId;
			} else {
				return idTemp;
			}

		}
		if ((store_id != null) && (!store_id.equalsIgnoreCase(""))) {
			// USamos el primero por si vienen comas
			String idTemp = store_id.split(",")[0];
			if (idTemp == null) {
				return store_id;
			} else {
				return idTemp;
			}
		}
		// Last fallback: the store the app currently has selected for this context.
		return JalvetixConfig.getInstance().getCurrentStore(ctx).getStoreId();
	}

	public void setStore_id(String store_id) {
		this.store_id = store_id;
	}

	public boolean isConfigured() {
		return configured;
	}

	public void setConfigured(boolean configured) {
		this.configured = configured;
	}

	public ArrayList<DefinitionMultiOption> getSelectedDefinitions() {
		if (this.selectedDefinitions == null) {
			selectedDefinitions = new ArrayList<DefinitionMultiOption>();
		}
		return selectedDefinitions;
	}

	public void setSelectedDefinitions(ArrayList<DefinitionMultiOption> selectedDefinitions) {
		this.selectedDefinitions = selectedDefinitions;
	}

	/**
	 * A non-null parent value wins. Otherwise this deal's own value is used, with null replaced by
	 * "" and stored.
	 */
	public String getFeatured() {

		if ((getParent() != null) && (getParent().getFeatured() != null)) {
			return getParent().getFeatured();
		}

		if (featured == null)
			featured = "";

		return featured;
	}

	public void setFeatured(String featured) {
		this.featured = featured;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public ArrayList<PayMethod> getPayMethodsArray() {
		return payMethodsArray;
	}

	public void setPayMethodsArray(ArrayList<PayMethod> payMethodsArray) {
		this.payMethodsArray = payMethodsArray;
	}

	/**
	 * Cart limits default to minimum 1, maximum 10 and multiple 1 when absent. A non-numeric
	 * string throws NumberFormatException.
	 */
	public int getMinimCartSell() {
		return (minimCartSell == null ? 1 : Integer.parseInt(minimCartSell));
	}

	public void setMinimCartSell(int minimCartSell) {
		this.minimCartSell = Integer.toString(minimCartSell);
	}

	public int getMaxCartSell() {
		return (maxCartSell == null ? 10 : Integer.parseInt(maxCartSell));
	}

	public void setMaxCartSell(int maxCartSell) {
		this.maxCartSell = Integer.toString(maxCartSell);
	}

	public int getMultipleCartSell() {
		return (multipleCartSell == null ? 1 : Integer.parseInt(multipleCartSell));
	}

	public void setMultipleCartSell(int multipleCartSell) {
		this.multipleCartSell = Integer.toString(multipleCartSell);
	}

	public String getHasoptions() {
		return (hasoptions == null ? "" : hasoptions);
	}

	public void setHasoptions(String hasoptions) {
		this.hasoptions = hasoptions;
	}

	@SerializedName("productUrl")
	private String url;

	/**
	 * For a child this always returns the root's product URL.
	 */
	public String getUrl() {
		if (getParent() != null) {
			return getParent().getUrl();
		}
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImage() {
		if (image == null) {
			image = "";
		}
		if ((image != null) && !image.contains("://")) {
			return "http:" + image;
		}

		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * HTML entities in the title are decoded, so "&amp;" becomes "&". Null is returned unchanged.
	 */
	public String getTitle() {
		if (title != null)
			return Html.fromHtml(title).toString();
		else
			return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	// Cogerlo dentro del prices
	private String price;

	/**
	 * The prices block, when present, overwrites the local price on each call; a missing value
	 * reads as "0". getPriceChild returns the raw field without this refresh.
	 */
	public String getPrice() {
		if (prices != null) {
			price = prices.getPrice();
		}
		return (price == null ? "0" : price);
	}

	public void setPrice(String price) {
		this.price = price;
	}

	// Cogerlo dentro del prices
	private String specialPrice;

	public String getSpecialPrice() {
		if (prices != null) {
			specialPrice = prices.getSpecialPrice();
		}
		return (specialPrice == null ? "0" : specialPrice);
	}

	public void setSpecialPrice(String specialPrice) {
		this.specialPrice = specialPrice;
	}

	// Cogerlo dentro del prices
	private String discount;

	/**
	 * The discount is refreshed from prices and defaults to "0". A trailing ".0" is stripped, so
	 * "25.0" becomes "25". String.replace removes every ".0" in the string, not only the last one,
	 * and the result is written back to the field.
	 */
	public String getDiscount() {
		if (prices != null) {
			discount = prices.getDiscount();
		}
		if (discount == null) {
			discount = "0";
		}
		if (discount.endsWith(".0")) {
			discount = discount.replace(".0", "");
		}
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	/**
	 * Children use the root's setting. For a root, getPrice is called for its side effect of
	 * copying prices into price. If price is still null, "1" is returned; otherwise the stored
	 * flag is returned, with null defaulting to "0".
	 */
	public String getHidePrice() {

		if (this.getParent() != null) {
			return this.getParent().getHidePrice();
		} else {
			this.getPrice();
			if (price == null) {
				return "1";
			} else {
				if (hidePrice == null) {
					hidePrice = "0";
				}
				return hidePrice;
			}
		}
	}

	public void setHidePrice(String hidePrice) {
		this.hidePrice = hidePrice;
	}

	public String getWebsiteId() {
		return websiteId;
	}

	public void setWebsiteId(String websiteId) {
		this.websiteId = websiteId;
	}

	/**
	 * A non-null parent description wins. Otherwise this deal's own text is used, with null stored
	 * as "".
	 */
	public String getDescription() {

		if ((getParent() != null) && (getParent().getDescription() != null)) {
			return getParent().getDescription();
		}

		if (description == null) {
			description = "";
		}
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The same precedence as getDescription: the parent's terms if non-null, else this deal's own
	 * terms, with null stored as "".
	 */
	public String getTerms() {

		if ((getParent() != null) && (getParent().getTerms() != null)) {
			return getParent().getTerms();
		}

		if (terms == null) {
			terms = "";
		}
		return terms;
	}

	public void setTerms(String terms) {
		this.terms = terms;
	}

	public String getServiticket() {
		if (getParent() != null) {
			return getParent().getServiticket();
		}
		return serciticket;
	}

	public void setServiticket(String serciticket) {
		this.serciticket = serciticket;
	}

	/**
	 * A missing flag reads as the string "false".
	 */
	public String getIdPool() {
		return (this.idPool == null ? "false" : this.idPool);
	}

	public void setIdPool(String idPools) {
		this.idPool = idPools;
	}

	public String getInstructionsIdPool() {

		if (getParent() != null) {
			return getParent().getInstructionsIdPool();
		}

		return instructionsIdPool;
	}

	public void setInstructionsIdPool(String instructionsIdPool) {
		this.instructionsIdPool = instructionsIdPool;
	}

	public String getIsInStock() {
		return isInStock;
	}

	public void setIsInStock(String isInStock) {
		this.isInStock = isInStock;
	}

	public String getExtraForm() {

		if (this.getParent() != null) {
			return this.getParent().getExtraForm();
		} else {
			if (extraForm == null) {
				extraForm = "";
			}
			return extraForm;
		}
	}

	public void setExtraForm(String extraForm) {
		this.extraForm = extraForm;
	}

	/**
	 * Children use the root's value. The form flag is normalised so that null and "false" give "0"
	 * and "true" gives "1"; any other string is returned unchanged.
	 */
	public String getBillingForm() {

		if (getParent() != null) {
			return getParent().getBillingForm();
		} else {
			if (billingForm == null) {
				return "0";
			} else {

				if (billingForm.equals("true"))
					return "1";
				if (billingForm.equals("false"))
					return "0";
				return billingForm;
			}
		}
	}

	public void setBillingForm(String billingForm) {
		this.billingForm = billingForm;
	}

	public String getInsuranceForm() {
		return insuranceForm;
	}

	public void setInsuranceForm(String insuranceForm) {
		this.insuranceForm = insuranceForm;
	}

	@SerializedName("isLocalizable")
	private String localizable;

	/**
	 * When no flag is set on the root, it is derived from the geolocations and stored: "true" if
	 * at least one exists, otherwise "false". An explicit value from JSON is kept as it is.
	 */
	public String getLocalizable() {

		if (getParent() != null) {
			return getParent().getLocalizable();
		} else {
			if ((localizable == null) && (getArrayGeoLocations().size() > 0)) {
				localizable = "true";
			} else if ((localizable == null) && getArrayGeoLocations().size() == 0) {
				localizable = "false";
			}
			return localizable;
		}
	}

	public void setLocalizable(String localizable) {
		this.localizable = localizable;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	/**
	 * A cached string is reused unless it is null, "", "[]" or "null". Otherwise each gallery
	 * entry is Gson-encoded and added as a string element, so an entry a.jpg produces
	 * ["\"a.jpg\""]. This reads this deal's own gallery field, not the parent's.
	 */
	public String getStringMediaGallery() {
		if ((mediaGalleryString != null) && (!mediaGalleryString.equalsIgnoreCase(""))
				&& (!mediaGalleryString.equalsIgnoreCase("[]")) && (!mediaGalleryString.equalsIgnoreCase("null"))) {
			return mediaGalleryString;
		}
		if (mediaGallery != null) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < mediaGallery.size(); i++) {
				String json = JalvetixConfig.getInstance().gson.toJson(mediaGallery.get(i));
				array.put(json);
			}
			mediaGalleryString = array.toString();

		}
		return mediaGalleryString;
	}

	private ArrayList<String> mediaGallery;

	/**
	 * For a child this returns the root's gallery.
	 */
	public ArrayList<String> getMediaGallery() {

		if (getParent() != null) {
			return getParent().getMediaGallery();
		} else {
			return mediaGallery;
		}
	}

	public void setMediaGallery(ArrayList<String> mediaGallery) {
		this.mediaGallery = mediaGallery;
	}

	/**
	 * A missing stock reads as 99.
	 */
	public Integer getStock() {
		return (stock == null ? 99 : Integer.parseInt(stock));
	}

	public void setStock(Integer stock) {
		this.stock = Integer.toString(stock);
	}

	/**
	 * Children use the root's date. A root parses couponStartDate as yyyy-MM-dd, at midnight in
	 * the device's default time zone, on every call. A null or malformed string gives null rather
	 * than a fallback.
	 */
	public Date getStartDate() {

		if (getParent() != null) {
			return getParent().getStartDate();
		}

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {

			startDate = df.parse(stringStartDate);
			return startDate;
		} catch (ParseException e) {

		} catch (java.text.ParseException e) {

		} catch (NullPointerException p) {

		}
		return null;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * These three return the raw local fields without refreshing them from the prices block.
	 */
	public String getPriceChild() {
		return price;
	}

	public String getSpecialPriceChild() {
		return specialPrice;
	}

	public String getDiscountChild() {
		return discount;
	}

	/**
	 * Lookup order is this deal's cached date, then the parent's cached date, then parsing. A
	 * child whose parent has no cached date parses the parent's initialDate into its own cache and
	 * then returns its own parsed initialDateMin. If that parse fails, the parent's getInitialDate
	 * is returned.
	 */
	public Date getInitialDate() {
		if (initialDateDate != null) {
			return initialDateDate;
		} else if ((parent != null) && (parent.initialDateDate != null)) {
			return parent.initialDateDate;
		}

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date date;
		try {
			// Any failure in this block, including a null string, is swallowed, but
			// initialDateDate keeps the parent's date if that parse succeeded.
			if ((getParent() != null) && (getParent().initialDateDate == null)) {
				try {
					date = df.parse(parent.initialDateMin);
					initialDateDate = date;
					return df.parse(initialDateMin);
				}
				// no tiene fecha inicial
				catch (Exception e) {

				}
			}

			// The parent's getInitialDate never returns null, since it falls back to the current
			// time, so a child always returns here.
			if ((getParent() != null) && (getParent().getInitialDate() != null)) {
				return getParent().getInitialDate();
			} else if (initialDateMin != null)

			{
				date = df.parse(initialDateMin);
				initialDateDate = date;
				return df.parse(initialDateMin);
			} else if (initialDateMin != null) {
				date = df.parse(initialDateMin);
				initialDateDate = date;
				return df.parse(initialDateMin);
			} else {
				// With no initial date the current time is returned and is not cached, so each
				// call gives a new time.
				return new Date();
			}
		} catch (ParseException e) {
			return new Date();
		} catch (java.text.ParseException e) {
			return new Date();
		}
	}

	/**
	 * A child always returns the root's end date. A root returns its cached date, or parses
	 * couponEndDate and then finalDate as yyyy-MM-dd and caches the result. If neither is present
	 * or the text is malformed, the current time is returned without caching.
	 */
	public Date getEndDate() {

		if (parent != null) {
			return getParent().getEndDate();
		} else if (endDate != null) {
			return endDate;
		}

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {

			if ((getParent() != null) && (getParent().endDate == null)) {
				try {
					date = df.parse(parent.stringEndDate);
					endDate = date;
					return endDate;
				}
				// no tiene fecha final
				catch (Exception e) {

				}
			}

			if ((getParent() != null) && (getParent().getEndDate() != null)) {
				return getParent().getEndDate();
			} else if (stringEndDate != null) {
				date = df.parse(stringEndDate);
				endDate = date;
				return endDate;
			} else if (stringFinalDate != null) {
				date = df.parse(stringFinalDate);
				endDate = date;
				return endDate;
			} else {
				return new Date();
			}
		} catch (ParseException e) {
			return new Date();
		} catch (java.text.ParseException e) {
			return new Date();
		}
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getStringStartDate() {
		return stringStartDate;
	}

	public void setStringStartDate(String stringStartDate) {
		this.stringStartDate = stringStartDate;
	}

	/**
	 * For a child this returns the root's raw end-date string.
	 */
	public String getStringEndDate() {
		if (getParent() != null) {
			return getParent().getStringEndDate();
		}
		return stringEndDate;
	}

	public void setStringEndDate(String stringEndDate) {
		this.stringEndDate = stringEndDate;
	}

	/**
	 * Same caching as getStringMediaGallery: each raw option is Gson-encoded and stored as a
	 * string element of a JSON array.
	 */
	public String getStringMultiOptions() {
		if ((multiOpitionString != null) && (!multiOpitionString.equalsIgnoreCase(""))
				&& (!multiOpitionString.equalsIgnoreCase("[]")) && (!multiOpitionString.equalsIgnoreCase("null"))) {
			return multiOpitionString;
		}
		if (multiOptions != null) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < multiOptions.length; i++) {
				String json = JalvetixConfig.getInstance().gson.toJson(multiOptions[i]);
				array.put(json);
			}
			multiOpitionString = array.toString();

		}
		return multiOpitionString;
	}

	/**
	 * A non-empty cached list is reused, but an empty one is rebuilt on every call. Each raw
	 * option is Gson-encoded and read back with org.json: its title, and for each entry in
	 * "definition" the title, price, sku and type. A missing key leaves that property unset, and a
	 * missing "definition" gives an option with no entries.
	 */
	public ArrayList<MultiOption> getMultiOptions() {

		if ((arrayMultiOptions != null) && (arrayMultiOptions.size() > 0)) {
			return arrayMultiOptions;
		}
		arrayMultiOptions = new ArrayList<MultiOption>();
		if (multiOptions == null) {
			return arrayMultiOptions;
		}

		for (int i = 0; i < multiOptions.length; i++) {

			MultiOption mo = new MultiOption();

			JSONObject options = null;

			String json = null;

			json = JalvetixConfig.getInstance().gson.toJson(multiOptions[i]);

			try {
				// Each raw option must encode to a JSON object, because options is used below
				// without a null check.
				options = new JSONObject(json);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			mo.setTitle(options.optString("title"));
			JSONArray arrayDefinition = new JSONArray();
			try {
				arrayDefinition = options.getJSONArray("definition");
			} catch (JSONException e) {

			}
			ArrayList<DefinitionMultiOption> defArray = new ArrayList<DefinitionMultiOption>();
			for (int x = 0; x < arrayDefinition.length(); x++) {

				DefinitionMultiOption df = new DefinitionMultiOption();

				try {
					df.setTitle(arrayDefinition.getJSONObject(x).getString("title"));
				} catch (JSONException e) {

				}
				try {
					df.setPrice(arrayDefinition.getJSONObject(x).getString("price"));
				} catch (JSONException e) {

				}
				try {
					df.setSku(arrayDefinition.getJSONObject(x).getString("sku"));
				} catch (JSONException e) {

				}
				try {
					df.setType(arrayDefinition.getJSONObject(x).getString("type"));
				} catch (JSONException e) {

				}

				defArray.add(df);

			}

			mo.setOptions(defArray);
			arrayMultiOptions.add(mo);

		}

		return arrayMultiOptions;

	}

	/**
	 * Null gives a new empty list that is not stored, so items added to it are lost; use
	 * setChildProducts to attach children.
	 */
	public List<Deal> getChildProducts() {
		if (childProducts == null) {
			return new ArrayList<Deal>();
		}
		return childProducts;
	}

	public void setChildProducts(List<Deal> childProducts) {
		this.childProducts = childProducts;
	}

	/**
	 * Children use the root's distance. Shopping deals reached with fromOrder set return 99999
	 * without computing anything. 99999 marks an unknown distance, so a cached 99999 is recomputed
	 * on the next call, while any other cached value is kept.
	 */
	public Integer getDistance(Context ctx, boolean fromOrder) {

		if (getParent() != null) {
			return getParent().getDistance(ctx, fromOrder);
		}

		// Si es shopping ponemos un maximo para evitar buscarlos
		if (this.isShopping(ctx) && fromOrder) {
			return 99999;
		}

		// Si ya se calculo no lo repetimos.
		if ((this.distance != null) && (this.distance != 99999)) {
			return this.distance;
		}

		try {
			if (getLocation() != null) {
				// Distance from the app's current location to this deal's location, with unit
				// argument "K". The cast truncates it, so 3.8 is stored as 3.
				setDistance((int) Localizator.calculateDistance(JalvetixConfig.getInstance().getLocation(),
						getLocation().getLatitude(), getLocation().getLongitude(), "K"));

				return this.distance;
			}
		} catch (Exception a) {

		}

		// Any failure, such as no current location, stores the 99999 marker.
		this.distance = 99999;

		return this.distance;
	}

	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	/**
	 * Returns the cached location or the parent's. Otherwise it picks, from getArrayGeoLocations,
	 * the entry nearest to the app's current location and caches it as location. Without a current
	 * location it caches the first entry. Each Loc is read through its Gson form using the
	 * latitude, longitude and address keys.
	 */
	public Loc getLocation() {
		try {
			if (location != null) {
				return location;
			} else if ((getParent() != null)) {
				if (getParent().getLocation() != null) {
					return getParent().getLocation();
				}
			}
			// The start value is larger than any real distance, so the first entry always becomes
			// the candidate. For example, entries at 5 and 2 end with the second one.
			double distanceMin = 99999999;
			for (int i = 0; i < getArrayGeoLocations().size(); i++) {

				Loc l = new Loc();
				Location to = new Location(Integer.toString(i));

				String json = null;
				try {
					json = JalvetixConfig.getInstance().gson.toJson(getArrayGeoLocations().get(i));
					JSONObject object = new JSONObject(json);

					l.setLatitude(Double.parseDouble(object.optString("latitude")));
					l.setLongitude(Double.parseDouble(object.optString("longitude")));
					l.setAddress(object.optString("address"));

					to.setLatitude(Double.parseDouble(object.optString("latitude")));
					to.setLongitude(Double.parseDouble(object.optString("longitude")));

					if (JalvetixConfig.getInstance().getLocation() != null) {
						Location from = new Location("t");
						from.setLatitude(JalvetixConfig.getInstance().getLocation().getLatitude());
						from.setLongitude(JalvetixConfig.getInstance().getLocation().getLongitude());
						// EL distance min estaria bien cojerlo de las
						// settings
						if (Localizator.calculateDistance(from, to) < distanceMin) {
							location = new Loc();
							location.setLatitude(to.getLatitude());
							location.setLongitude(to.getLongitude());
							location.setAddress(l.getAddress());
							distanceMin = Localizator.calculateDistance(from, to);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			// Without a current location nothing can be compared, so the first geolocation is used
			// as is.
			if ((JalvetixConfig.getInstance().getLocation() == null) && (getArrayGeoLocations().size() > 0)) {
				JSONObject object;
				String json = JalvetixConfig.getInstance().gson.toJson(getArrayGeoLocations().get(0));

				try {
					object = new JSONObject(json);

					location = new Loc();
					location.setLatitude(Double.parseDouble(object.optString("latitude")));
					location.setLongitude(Double.parseDouble(object.optString("longitude")));
					location.setAddress(object.optString("address"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (StackOverflowError stackoverflow) {
			return null;
		}
		return location;
	}

	public void setLocation(Loc location) {
		this.location = location;
	}

	/**
	 * A child returns the parent's list whenever that list is non-null. A root returns its cached
	 * non-empty list, or parses geoLocationsStrings. Each array element is itself a JSON string,
	 * which is why it is parsed a second time. Entries with latitude or longitude exactly 0 are
	 * skipped. Malformed outer JSON returns null.
	 */
	public ArrayList<Loc> getArrayGeoLocations() {

		if ((getParent() != null) && (getParent().getArrayGeoLocations() != null)) {
			return getParent().getArrayGeoLocations();
		} else if ((arrayGeoLocations != null) && (arrayGeoLocations.size() > 0)) {
			return arrayGeoLocations;
		}

		JSONArray array = null;

		if (getGeoLocationsStrings() != null) {

			try {
				array = new JSONArray(geoLocationsStrings);
			} catch (JSONException e1) {
				LogGrp.printStackTrace(e1);
				return null;
			}

			for (int i = 0; i < array.length(); i++) {

				Loc l = new Loc();
				Location to = new Location(Integer.toString(i));

				try {

					JSONObject object = new JSONObject(array.getString(i));
					l.setLatitude(Double.parseDouble(object.optString("latitude")));
					l.setLongitude(Double.parseDouble(object.optString("longitude")));
					l.setAddress(object.optString("address"));

					to.setLatitude(Double.parseDouble(object.optString("latitude")));
					to.setLongitude(Double.parseDouble(object.optString("longitude")));

					// Entries with a zero coordinate are skipped, so a list where every entry has
					// one stays empty and is parsed again on each call.
					if ((l.getLatitude() != 0) && (l.getLongitude() != 0)) {
						arrayGeoLocations.add(l);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
		return arrayGeoLocations;
	}

	public void setArrayGeoLocations(ArrayList<Loc> arrayGeoLocations) {
		this.arrayGeoLocations = arrayGeoLocations;
	}

	/**
	 * A cached non-empty string is reused. Otherwise each raw geolocation is Gson-encoded and
	 * added as a string element, producing the nested form that getArrayGeoLocations expects.
	 */
	public String getGeoLocationsStrings() {
		if ((geoLocationsStrings != null) && (!geoLocationsStrings.equalsIgnoreCase(""))) {
			return geoLocationsStrings;
		}
		if (geoLocations != null) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < geoLocations.length; i++) {
				String json = JalvetixConfig.getInstance().gson.toJson(geoLocations[i]);
				array.put(json);
			}
			geoLocationsStrings = array.toString();
		}
		return geoLocationsStrings;

	}

	public void setGeoLocationsStrings(String geoLocationsStrings) {
		this.geoLocationsStrings = geoLocationsStrings;
	}

	public String getShippingStringInfo() {
		return shippingStringInfo;
	}

	public void setShippingStringInfo(String shippingStringInfo) {
		this.shippingStringInfo = shippingStringInfo;
	}

	public void setMultiOpitionString(String multiOpitionString) {
		this.multiOpitionString = multiOpitionString;
	}

	public void setMultiOptions(Object[] multiOptions) {
		this.multiOptions = multiOptions;
	}

	public void setArrayMultiOptions(ArrayList<MultiOption> arrayMultiOptions) {
		this.arrayMultiOptions = arrayMultiOptions;
	}

	public void setMediaGalleryString(String mediaGalleryString) {
		this.mediaGalleryString = mediaGalleryString;
	}

	public Object[] getAttributes() {
		return attributes;
	}

	public void setAttributes(Object[] attributes) {
		this.attributes = attributes;
	}

	/**
	 * Same caching pattern: each raw attribute is Gson-encoded and stored as a string element of a
	 * JSON array.
	 */
	public String getAttributesString() {
		if ((attributesString != null) && (!attributesString.equalsIgnoreCase(""))) {
			return attributesString;
		}
		if (attributes != null) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < attributes.length; i++) {
				String json = JalvetixConfig.getInstance().gson.toJson(attributes[i]);
				array.put(json);
			}
			attributesString = array.toString();
		}
		return attributesString;

	}

	public void setAttributesString(String attributesString) {
		this.attributesString = attributesString;
	}

	public String getFeaturesString() {
		return featuresString;
	}

	public void setFeaturesString(String featuresString) {
		this.featuresString = featuresString;
	}

	/**
	 * Deals are equal when their productIds match, ignoring case. o must be a Deal, since it is
	 * cast unconditionally, and this deal's productId must be non-null.
	 */
	@Override
	public boolean equals(Object o) {

		Deal other = (Deal) o;

		if (productId.equalsIgnoreCase(other.getProductId())) {
			return true;
		}

		return false;
	}

	/**
	 * Each child deal is Gson-encoded whole and stored as a string element. The result is cached
	 * until it is reset to null or "".
	 */
	public String getChildProductsString() {
		if ((childProductsString != null) && (!childProductsString.equalsIgnoreCase(""))) {
			return childProductsString;
		}
		if (childProducts != null) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < childProducts.size(); i++) {
				String json = JalvetixConfig.getInstance().gson.toJson(childProducts.get(i));
				array.put(json);
			}
			childProductsString = array.toString();
		}
		return childProductsString;

	}

	public void setChildProductsString(String childProductsString) {
		this.childProductsString = childProductsString;
	}

	public String getInsurancePrice() {
		return insurancePrice;
	}

	public void setInsurancePrice(String insurancePrice) {
		this.insurancePrice = insurancePrice;
	}

	public String getInsuranceConditions() {
		return insuranceConditions;
	}

	public void setInsuranceConditions(String insuranceConditions) {
		this.insuranceConditions = insuranceConditions;
	}

	/**
	 * For a child this returns the root's insurance product id.
	 */
	public String getInsuranceId() {

		if (this.getParent() != null) {
			return getParent().getInsuranceId();
		}

		return insuranceId;
	}

	public void setInsuranceId(String insuranceId) {
		this.insuranceId = insuranceId;
	}

	public String getIncrementId() {
		return incrementId;
	}

	public void setIncrementId(String incrementId) {
		this.incrementId = incrementId;
	}

	/**
	 * Only a type equal to "flash", ignoring case, is non-permanent; an empty or missing type
	 * counts as permanent.
	 */
	public Boolean isPermanent() {
		if (getTipo().equalsIgnoreCase("flash")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Requires both the flag "true" and at least one parsed geolocation; children use the root's
	 * answer.
	 */
	public Boolean isLocalizable() {
		if (this.getParent() != null) {
			return this.getParent().isLocalizable();
		}
		if ((getLocalizable() != null) && (getLocalizable().equalsIgnoreCase("true"))
				&& (getArrayGeoLocations().size() > 0)) {
			return true;
		} else {
			return false;
		}
	}

	public String getIsMultiproduct() {
		return isMultiproduct;
	}

	public void setIsMultiproduct(String isMultiproduct) {
		this.isMultiproduct = isMultiproduct;
	}

	/**
	 * True with more than one child, or with the isMultiProduct flag "true"; a single child alone
	 * is not enough.
	 */
	public Boolean isMultiproducto() {
		if(getChildProducts()!=null && getChildProducts().size()>1){
			LogGrp.d("es multi ");
			return true;
		}
		else if ((isMultiproduct != null) && (isMultiproduct.equalsIgnoreCase("true"))) {
			LogGrp.d("es multi ");
			return true;
		} else {
			LogGrp.d("no es multi");

			return false;
		}
	}

	/**
	 * Calls getMultiOptions twice, and each call rebuilds the list when it is empty.
	 */
	public Boolean isMultiOptions() {
		if ((this.getMultiOptions() != null) && (this.getMultiOptions().size() > 0)) {
			return true;
		} else {
			return false;
		}
	}

	public Deal getParent() {
		return parent;
	}

	public void setParent(Deal parent) {
		this.parent = parent;
	}

	/**
	 * A missing or empty orderSort gives 999; a non-numeric value throws NumberFormatException.
	 */
	public Integer getOrderSortNumber() {
		if ((this.getOrderSort() == null) || (this.getOrderSort().length() == 0)) {
			return 999;
		} else {
			return Integer.parseInt(this.getOrderSort());
		}
	}

	/**
	 * This deal's own value wins, then the parent's; the result is null if neither is set.
	 */
	public String getOrderSort() {

		if (orderSort != null) {
			return orderSort;
		} else if ((this.getParent() != null) && (this.getParent().getOrderSort() != null)) {
			return this.getParent().getOrderSort();
		}
		return orderSort;
	}

	public void setOrderSort(String orderSort) {
		this.orderSort = orderSort;
	}

	/**
	 * Returns the first comma-separated segment of this deal's own id. Otherwise it takes the
	 * parent's id and caches it here. As a last resort it takes getStore_id, which can fall back
	 * to the app's current store. Like getStore_id, "5,7" gives "5".
	 */
	public String getOriginalStoreId(Context ctx) {

		if (originalStoreId != null) {
			// USamos el primero por si vienen comas
			String idTemp = originalStoreId.split(",")[0];
			if (idTemp == null) {
				return originalStoreId;
			} else {
				return idTemp;
			}
		}

		if (this.getParent() != null) {
			originalStoreId = this.getParent().getOriginalStoreId(ctx);
			if ((originalStoreId != null)) {
				String idTemp = originalStoreId.split(",")[0];
				if (idTemp == null) {
					return originalStoreId;
				} else {
					return idTemp;
				}
			}
		}

		if (originalStoreId == null) {
			originalStoreId = getStore_id(ctx);
		}

		{

			// USamos el primero por si vienen comas
			String idTemp = originalStoreId.split(",")[0];
			if (idTemp == null) {
				return originalStoreId;
			} else {
				return idTemp;
			}
		}
	}

	/**
	 * Only the first comma-separated segment is kept; a null argument throws NullPointerException.
	 */
	public void setOriginalStoreId(String originalStoreId) {
		// USamos el primero por si vienen comas
		String idTemp = originalStoreId.split(",")[0];
		if (idTemp == null) {
			this.originalStoreId = originalStoreId;
		} else {
			this.originalStoreId = idTemp;
		}
	}

	/**
	 * True only when the country is Italy or Spain and the store id equals that country's shopping
	 * store constant; every other country gives false.
	 */
	public Boolean isShopping(Context ctx) {
		if ((JalvetixConfig.getInstance().getCountry(ctx) == JalvetixConfig.JalvetixCountry.ITALY)
				&& (JalvetixConfig.STORE_SHOPPING_IT.equals(this.getStore_id(ctx)))) {
			return true;
		} else if ((JalvetixConfig.getInstance().getCountry(ctx) == JalvetixConfig.JalvetixCountry.SPAIN)
				&& (JalvetixConfig.STORE_SHOPPING_ES.equals(this.getStore_id(ctx)))) {
			return true;
		}

		return false;
	}

	/**
	 * Same test as isShopping, but against the travel store constants for Italy and Spain.
	 */
	public Boolean isTravel(Context ctx) {
		if ((JalvetixConfig.getInstance().getCountry(ctx) == JalvetixConfig.JalvetixCountry.ITALY)
				&& (JalvetixConfig.STORE_TRAVEL_IT.equals(this.getStore_id(ctx)))) {
			return true;
		} else if ((JalvetixConfig.getInstance().getCountry(ctx) == JalvetixConfig.JalvetixCountry.SPAIN)
				&& (JalvetixConfig.STORE_TRAVEL_ES.equals(this.getStore_id(ctx)))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the boxed field, which is null when JSON omitted topDeal, so unboxing it can throw.
	 */
	public Boolean isTopDeal() {
		return topDeal;
	}

	public void setTopDeal(Boolean topDeal) {
		this.topDeal = topDeal;
	}

	/**
	 * A missing value reads as the string "0".
	 */
	public String getInitialDateMin() {
		return (initialDateMin == null ? "0" : initialDateMin);
	}

	public void setInitialDateMin(String initialDateMin) {
		this.initialDateMin = initialDateMin;
	}

	/**
	 * Milliseconds from the initial date to the end date. It is negative when the end comes first,
	 * and near zero when both fall back to the current time.
	 */
	public Long getDuration() {
		return (this.getEndDate().getTime() - this.getInitialDate().getTime());
	}

	/**
	 * A non-null parent rating wins; otherwise this deal's own rating is used.
	 */
	public Rating getRating() {

		if (getParent() != null && getParent().getRating() != null) {
			return getParent().getRating();
		}

		return rating;
	}

	public void setRating(Rating rating) {
		this.rating = rating;
	}

	/**
	 * Reads only this deal's own rating, without parent delegation, and gives -1 when none is set.
	 */
	public Double getRatingScore() {
		if (rating != null) {
			return rating.getScore();
		}
		return -1d;
	}

	public String getImagePanoramic() {
		if (this.getParent() != null) {
			return this.getParent().getImagePanoramic();
		} else {
			return imagePanoramic;
		}
	}

	public void setImagePanoramic(String imagePanoramic) {
		this.imagePanoramic = imagePanoramic;
	}

	/**
	 * True when the panoramic image, taken from the root for children, is neither null nor empty.
	 */
	public boolean isPanoramicImage() {
		if ((getImagePanoramic() != null) && (!getImagePanoramic().equals(""))) {
			return true;
		}
		return false;
	}

	/**
	 * Defaults to true until setPurchasable changes it.
	 */
	public Boolean isPurchasable() {
		return purchasable;
	}

	public void setPurchasable(boolean purchasable) {
		this.purchasable = purchasable;
	}

	public String getNoPurchasableCode() {
		return noPurchasableCode;
	}

	public void setNoPurchasableCode(String noPurchasableCode) {
		this.noPurchasableCode = noPurchasableCode;
	}

	public String getNoPurchasableMessage() {
		return noPurchasableMessage;
	}

	public void setNoPurchasableMessage(String noPurchasableMessage) {
		this.noPurchasableMessage = noPurchasableMessage;
	}

	/**
	 * The negated Boolean comparison puts purchasable deals first. Comparing true with false gives
	 * 1, negated to -1, so the true one sorts before the false one.
	 */
	public static class ChildProductComparator implements Comparator<Deal> {
		@Override
		public int compare(Deal o1, Deal o2) {
			return -o1.isPurchasable().compareTo(o2.isPurchasable());
		}
	}

	/**
	 * Index of the first non-purchasable child in list order, or -1 when there are no children or
	 * all of them are purchasable.
	 */
	public int getFirstNoPurchasableChild() {
		if (getChildProducts() == null || getChildProducts().size() == 0) {
			return -1;
		}
		for (int i = 0; i < getChildProducts().size(); i++) {
			if (!getChildProducts().get(i).isPurchasable()) {
				return i;
			}
		}
		return -1;
	}

}
