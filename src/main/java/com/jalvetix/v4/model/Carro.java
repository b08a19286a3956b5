/*
 * Holds the state of one checkout for a single deal: quantity, voucher, promo code, the shipping,
 * billing and travel addresses, insurance, payment method, card and prices. Most members only
 * store and return values. getTotal is the exception, because it parses the stored total string
 * and formats it through JalvetixConfig.decimalFunction. The boolean options are boxed and start
 * with defaults, while the price fields start null.
 */
package com.jalvetix.v4.model;

import com.jalvetix.v4.webservice.JalvetixConfig;

public class Carro {
	private Deal deal;
	private Integer quantity;
	private Voucher cheque;
	private Address shippingAdress;
	private Address billingAddress;
    private Address travelAddress;
	/**
	 * The four flags start false and residente starts true, so their getters return null only if a
	 * setter is given null.
	 */
	private Boolean usesInsurance = false;
	private Boolean recogidaEnTienda = false;
	private Boolean rememberShipping = false;
	private Boolean rememberBilling = false;
	/**
	 * Kept as the raw numeric string; only getTotal formats it.
	 */
	private String total = "";
    private Boolean residente = true;
    private PromoCode promocode;
    private String incrementId;
    private PayMethod payMethod;
    private CreditCard creditCard;
    private String insuranceId;
    /**
     * shippingPrice and totalMultiOptions are boxed Doubles that stay null until set, so callers
     * that unbox them must check for null first.
     */
    private Double shippingPrice;
    private String insuranceprice;
    private Double totalMultiOptions;



    public Double getTotalMultiOptions() {
        return totalMultiOptions;
    }

    public void setTotalMultiOptions(Double totalMultiOptions) {
        this.totalMultiOptions = totalMultiOptions;
    }

    /**
     * Precondition: setTotal must have stored a numeric string, because Double.parseDouble throws
     * on the default empty string and on null. For example, after setTotal("12.5") this returns
     * whatever decimalFunction yields for 12.5.
     */
    public String getTotal() {
        return JalvetixConfig.getInstance().decimalFunction(Double.parseDouble(this.total));
    }

    public Boolean getResidente() {
        return residente;
    }

    public void setResidente(Boolean residente) {
        this.residente = residente;
    }

    /**
     * Takes the unformatted value; a comma decimal such as "12,50" is rejected by
     * Double.parseDouble when getTotal runs.
     */
    public void setTotal(String total) {
        this.total = total;
    }

    public String getIncrementId() {
        return incrementId;
    }

    public void setIncrementId(String incrementId) {
        this.incrementId = incrementId;
    }

    public String getInsuranceprice() {
        return insuranceprice;
    }

    public void setInsuranceprice(String insuranceprice) {
        this.insuranceprice = insuranceprice;
    }

    public PromoCode getPromocode() {
        return promocode;
    }

    public void setPromocode(PromoCode promocode) {
        this.promocode = promocode;
    }

    public Deal getDeal() {
		return deal;
	}
	public void setDeal(Deal deal) {
		this.deal = deal;
	}
	public Integer getQuantity() {
		return quantity;
	}
	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}
	public Voucher getCheque() {
		return cheque;
	}
	public void setCheque(Voucher cheque) {
		this.cheque = cheque;
	}

	public Boolean getUsesInsurance() {
		return usesInsurance;
	}
	public void setUsesInsurance(Boolean usesInsurance) {
		this.usesInsurance = usesInsurance;
	}
	public Address getShippingAdress() {
		return shippingAdress;
	}
	public void setShippingAdress(Address shippingAdress) {
		this.shippingAdress = shippingAdress;
	}
	public Address getBillingAddress() {
		return billingAddress;
	}
	public void setBillingAddress(Address billingAddress) {
		this.billingAddress = billingAddress;
	}

    public Address getTravelAddress() {
        return travelAddress;
    }

    public void setTravelAddress(Address travelAddress) {
        this.travelAddress = travelAddress;
    }

    public Boolean getRecogidaEnTienda() {
		return recogidaEnTienda;
	}

	public void setRecogidaEnTienda(Boolean recogidaEnTienda) {
		this.recogidaEnTienda = recogidaEnTienda;
	}

	public Boolean getRememberShipping() {
		return rememberShipping;
	}
	public void setRememberShipping(Boolean rememberShipping) {
		this.rememberShipping = rememberShipping;
	}
	public Boolean getRememberBilling() {
		return rememberBilling;
	}
	public void setRememberBilling(Boolean rememberBilling) {
		this.rememberBilling = rememberBilling;
	}

    public PayMethod getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }

    public String getInsuranceId() {
        return insuranceId;
    }

    public void setInsuranceId(String insuranceId) {
        this.insuranceId = insuranceId;
    }

    public Double getShippingPrice() {
        return shippingPrice;
    }

    public void setShippingPrice(Double shippingPrice) {
        this.shippingPrice = shippingPrice;
    }
}
