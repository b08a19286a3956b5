/*
 * Describes one category as a serializable node with its own subcategories and deals, a pinned
 * flag, a last-click date and the position it had in the web service response. equals treats two
 * categories as the same when their ids match ignoring case. The nested CategoriesComparator
 * orders lists either by that response position or by pinned state and then most recent click.
 */
package com.jalvetix.v4.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class Category implements Serializable {
    /**
     * Day-first pattern with a 24-hour clock, written in SimpleDateFormat letters.
     */
    public static final String lastClickDateFormat = "dd-MM-yyyy HH:mm:ss";
    public static String CATEGORY_TRAVEL = "290";
    public static String CATEGORY_SHOPPING = "290";
    /**
     * Boxed, so getWsPosition returns null until setWsPosition runs; the comparator calls
     * compareTo on it and would then throw NullPointerException.
     */
    private Integer wsPosition;
    private String id;
    private String isTag;
    private String name;
    private String photo;
    private ArrayList<Category> subCategories;
    private ArrayList<Deal> deals;
    private boolean checked = false;
    private int numDeals; //numero de planes de la cat especifica elegida
    private int numberofdeals; //numero de planes de la cat especifica elegida
    private String localizable;
    private Category openSubcategoryPush = null; //reference to the subcategory to open directly
    private Date lastClick;
    private boolean pinned = false;
    private String imgUrl;

    public int getNumberofdeals() {
        return numberofdeals;
    }

    public void setNumberofdeals(int numberofdeals) {
        this.numberofdeals = numberofdeals;
    }

    public String getLocalizable() {
        return localizable;
    }

    public void setLocalizable(String localizable) {
        this.localizable = localizable;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getNumDeals() {
        return numDeals;
    }

    public void setNumDeals(int numDeals) {
        this.numDeals = numDeals;
    }

    public String getIsTag() {
        return isTag;
    }

    public void setIsTag(String isTag) {
        this.isTag = isTag;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public ArrayList<Category> getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(ArrayList<Category> subCategories) {
        this.subCategories = subCategories;
    }

    public ArrayList<Deal> getDeals() {
        return deals;
    }

    public void setDeals(ArrayList<Deal> deals) {
        this.deals = deals;
    }

    /**
     * Ids are compared ignoring case. A non-Category argument throws ClassCastException, and a
     * null argument or a null id on this side throws NullPointerException. A null id on the other
     * side only gives false.
     */
    @Override
    public boolean equals(Object o) {
        Category c = (Category) o;
        return (this.getId().equalsIgnoreCase(c.getId()));
    }

    public Category getOpenSubcategoryPush() {
        return openSubcategoryPush;
    }

    public void setOpenSubcategoryPush(Category openSubcategoryPush) {
        this.openSubcategoryPush = openSubcategoryPush;
    }

    public Date getLastClick() {
        return lastClick;
    }

    public void setLastClick(Date lastClick) {
        this.lastClick = lastClick;
    }

    public Integer getWsPosition() {
        return wsPosition;
    }

    /**
     * Takes a primitive int, so once set the position is never null.
     */
    public void setWsPosition(int position) {
        this.wsPosition = position;
    }

    /**
     * Boxes the primitive flag so the comparator can call equals and compareTo on it.
     */
    public Boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    /**
     * kDefault sorts by wsPosition ascending; kLastClick puts pinned categories first, then the
     * most recently clicked, and falls back to wsPosition.
     */
    public static class CategoriesComparator implements Comparator<Category> {
        public enum CategoryOrder {
            kDefault,
            kLastClick
        }

        private CategoryOrder categoryOrder = CategoryOrder.kDefault;

        public CategoriesComparator(CategoryOrder categoryOrder) {
            this.categoryOrder = categoryOrder;
        }

        /**
         * With kLastClick, negating the Boolean comparison puts true before false, so pinned sorts
         * first, and negating the date comparison puts later clicks first. When pin state and date
         * both match, the case has no return and falls through to default. For example, pinned A
         * against unpinned B gives -1, so A comes first. Two unpinned categories with equal dates
         * and wsPosition 3 and 1 give a positive result, so the second comes first.
         */
        @Override
        public int compare(Category lhs, Category rhs) {
            switch (this.categoryOrder) {
                case kLastClick: {
                    if (!lhs.isPinned().equals(rhs.isPinned())) {
                        return -lhs.isPinned().compareTo(rhs.isPinned());
                    } else if (lhs.getLastClick().before(rhs.getLastClick()) || lhs.getLastClick().after(rhs.getLastClick())) {
                        return -lhs.getLastClick().compareTo(rhs.getLastClick());
                    }
                }
                default: {
                    return lhs.getWsPosition().compareTo(rhs.getWsPosition());
                }
            }
        }
    }
}
