/*
 * Binds Deal objects to card-style rows built from cell_deal_layout, recycling rows through a
 * ViewHolder stored as the view's tag. The deal list lives in a static field, so every instance,
 * and any caller of the static getDeals and setDeals, shares one list that getCount, getItem and
 * getView all read. getView sets the title, merchant, location line, distance, prices and image,
 * and resizes the price text by length. It tags the clickable layout with the row position for the
 * listener given to setEscolta. The constructor initialises the shared ImageLoader and loads two
 * Roboto typefaces from assets.
 */
package com.jalvetix.v4.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvetix.v4.utils.ImageLoaderDeluxe;
import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.utils.TimeCalculator;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public class DirectoryDealsAdapter extends BaseAdapter {
    private Activity ctx;
    /**
     * Static, so constructing another adapter or calling setDeals replaces the list seen by every
     * instance of this class.
     */
    private static ArrayList<Deal> deals;
    private LayoutInflater mInflater;
    TimeCalculator tm;
    /**
     * Display settings used for every image: a placeholder stub, a 200 ms delay before loading,
     * and memory and disk caching. Views are not reset before loading.
     */
    DisplayImageOptions options;
    /**
     * Typefaces are loaded once from asset files in the constructor and applied to text views on
     * each bind.
     */
    Typeface robotolight;
    ImageLoaderDeluxe im;
    Typeface robotomedium;
    boolean permanent = false;
    private View.OnClickListener escolta;

    /**
     * Caches the row's child views so recycled rows skip findViewById; a holder is created only
     * when a new row is inflated.
     */
    public class ViewHolder {
        RobotoTextView name;
        RobotoTextView address;
        RobotoTextView dealDistance;
        ImageView imatgecompra;
        RobotoTextView guionet;
        ImageView imatgeubi;

        RobotoTextView discount;
        RobotoTextView oldPrice;

        RobotoTextView price;
        ImageView dealImg;

        LinearLayout firstlayout;
        RelativeLayout layoutgradient;
        LinearLayout tempslayout;

        LinearLayout layout;
        RelativeLayout capalayout;
        RobotoTextView merchant;

    }

    public DirectoryDealsAdapter(Activity context, ArrayList<Deal> deals) {
        this.ctx = context;

        this.mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tm = new TimeCalculator();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();
        // Initialises the process-wide ImageLoader singleton with default settings, which
        // displayImage in getView needs.
        ImageLoader.getInstance().init(config);
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.placeholdergroupaliagris).resetViewBeforeLoading(false)
                .delayBeforeLoading(200).cacheInMemory(true).cacheOnDisc(true).build();

        setDeals(deals);

        // Both font files must exist in the app's assets, because createFromAsset fails when the
        // file is absent.
        robotolight = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Light.ttf");

        robotomedium = Typeface.createFromAsset(ctx.getAssets(), "Roboto-Medium.ttf");

    }

    /**
     * The static accessors act on the shared list, independent of any adapter instance.
     */
    public static ArrayList<Deal> getDeals() {
        return deals;
    }

    public static void setDeals(ArrayList<Deal> deals) {
        DirectoryDealsAdapter.deals = deals;
    }

    public int getCount() {

        // A null list counts as empty.
        return getDeals() != null ? getDeals().size() : 0;

    }

    public int getItemViewType(int position) {
        // Returns type 0 for a tipo of "flash" in any case and 1 otherwise. With getViewTypeCount
        // returning 2, the list view recycles a row only into a position of the same type.
        return getDeals().get(position).getTipo().equalsIgnoreCase("flash") ? 0 : 1;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public Deal getItem(int position) {
        return deals.get(position);
    }

    public View.OnClickListener getEscolta() {
        return escolta;
    }

    public void setEscolta(View.OnClickListener escolta) {
        this.escolta = escolta;
    }

    /**
     * Every item reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        ViewHolder holder = null;
        // A row is inflated and its views looked up only when nothing is offered for reuse;
        // otherwise the holder comes from the tag. Because of reuse, every property set below must
        // be set on every bind to overwrite the previous deal's values. Both types inflate the
        // same layout.
        if (convertView == null) {
            holder = new ViewHolder();
            if (type == 0) {
                convertView = mInflater.inflate(R.layout.cell_deal_layout, null);

            } else {
                convertView = mInflater.inflate(R.layout.cell_deal_layout, null);

            }

            holder.name = (RobotoTextView) convertView.findViewById(R.id.deal_name);
            holder.dealImg = (ImageView) convertView.findViewById(R.id.deal_img);
            holder.oldPrice = (RobotoTextView) convertView.findViewById(R.id.deal_oldprice);
            holder.discount = (RobotoTextView) convertView.findViewById(R.id.deal_discount);
            holder.price = (RobotoTextView) convertView.findViewById(R.id.deal_price);

            holder.firstlayout = (LinearLayout) convertView.findViewById(R.id.firstlayout);
            holder.dealDistance = (RobotoTextView) convertView.findViewById(R.id.distance);

            holder.capalayout = (RelativeLayout) convertView.findViewById(R.id.capalayout);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
            holder.address = (RobotoTextView) convertView.findViewById(R.id.address);
            holder.imatgecompra = (ImageView) convertView.findViewById(R.id.imatgeCompra);

            holder.guionet = (RobotoTextView) convertView.findViewById(R.id.guionet);
            holder.imatgeubi = (ImageView) convertView.findViewById(R.id.imatgepinloc);
            holder.tempslayout = (LinearLayout) convertView.findViewById(R.id.tempslayout);
            holder.layoutgradient = (RelativeLayout) convertView.findViewById(R.id.layoutgradient);
            holder.merchant = (RobotoTextView) convertView.findViewById(R.id.merchant);

            permanent = false;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The last row gets 125 pixels of bottom padding when there are more than three deals.
        // With 5 deals, position 4 is padded and positions 0 to 3 are reset to 0, which matters
        // because recycled rows keep their padding.
        if (position == getDeals().size() - 1 && getDeals().size() > 3) {
            convertView.setPadding(0, 0, 0, 125);
        } else {
            convertView.setPadding(0, 0, 0, 0);
        }

        holder.name.setText(getItem(position).getTitle());
        holder.name.setTypeface(robotolight);
        holder.address.setTypeface(robotolight);

        // An alpha of 204 out of 255 gives the gradient background about 80% opacity.
        holder.layoutgradient.getBackground().setAlpha(204);
        holder.dealDistance.setTypeface(robotolight);
        // First pass at distance visibility: a localizable of "false", in any case, hides the
        // distance and the separator.
        if (getItem(position).getLocalizable() != null
                && getItem(position).getLocalizable().equalsIgnoreCase("false")) {
            holder.dealDistance.setVisibility(View.GONE);
            holder.guionet.setVisibility(View.GONE);

        } else {
            holder.dealDistance.setVisibility(View.VISIBLE);
            holder.guionet.setVisibility(View.VISIBLE);

        }

        if (getItem(position).getLocationSummary() != null) {
            if(getItem(position).getLocationSummary().getFlag() == 1){

                holder.address.setVisibility(View.VISIBLE);
                holder.imatgeubi.setVisibility(View.VISIBLE);
                holder.imatgeubi.setImageResource(R.drawable.polaroidubicacion);
            } else if (getItem(position).getLocationSummary().getFlag() == 2){
                holder.address.setVisibility(View.VISIBLE);
                holder.imatgeubi.setVisibility(View.VISIBLE);
                holder.imatgeubi.setImageResource(R.drawable.polaroid_domicilio);
            } else if (getItem(position).getLocationSummary().getFlag() == 3){
                holder.address.setVisibility(View.VISIBLE);
                holder.imatgeubi.setVisibility(View.VISIBLE);
                holder.imatgeubi.setImageResource(R.drawable.polaroidonline);
            }else {
                holder.address.setVisibility(View.GONE);
                holder.imatgeubi.setVisibility(View.GONE);
            }
            holder.address.setText(getItem(position).getLocationSummary().getText());
        } else {
            holder.address.setVisibility(View.GONE);
            holder.imatgeubi.setVisibility(View.GONE);
        }

        // Distance is shown as "N Km"; the text "99999 Km", or any text containing "-1", hides it.
        // If localizable is null, the second branch throws before changing visibility. The catch
        // logs it, and the visibility from the first pass stays.
        try {
            holder.dealDistance.setText(getItem(position).getDistance(ctx, false) + " Km");

            if (holder.dealDistance.getText().toString().equalsIgnoreCase("99999 Km")
                    || holder.dealDistance.getText().toString().contains("-1")) {
                holder.dealDistance.setVisibility(View.GONE);
                holder.guionet.setVisibility(View.GONE);
            } else if (getItem(position).getLocalizable().equalsIgnoreCase("false")) {
                holder.dealDistance.setVisibility(View.GONE);
                holder.guionet.setVisibility(View.GONE);
            } else {
                holder.dealDistance.setVisibility(View.VISIBLE);
                holder.guionet.setVisibility(View.VISIBLE);
            }
        } catch (Exception eio) {
            LogGrp.printStackTrace(eio);
        }

        // A hidePrice of "1" or "true" hides the old price and the discount. Otherwise both are
        // shown again, undoing a hide left on a recycled row.
        if (getItem(position).getHidePrice() != null && (getItem(position).getHidePrice()
                .equalsIgnoreCase("1") || getItem(position).getHidePrice().equalsIgnoreCase("true"))) {
            holder.oldPrice.setVisibility(View.GONE);
            holder.discount.setVisibility(View.GONE);
        } else {
            holder.oldPrice.setVisibility(View.VISIBLE);
            holder.discount.setVisibility(View.VISIBLE);
        }

        holder.merchant.setText(getItem(position).getTradeName());
        holder.merchant.setTypeface(robotomedium);

        // A price or special price that Double.parseDouble rejects ends this block early.
        try {
            holder.oldPrice.setText(JalvetixConfig.getInstance().decimalFunction(
                    Double.parseDouble(getItem(position).getPrice()))
                    + ctx.getResources().getString(R.string.euro));
            // Adds strike-through to the old price's existing paint flags.
            holder.oldPrice.setPaintFlags(holder.oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.discount.setText(getItem(position).getDiscount()
                    + ctx.getResources().getString(R.string.percent));
            holder.price.setText(JalvetixConfig.getInstance().decimalFunction(
                    Double.parseDouble(getItem(position).getSpecialPrice()))
                    + ctx.getResources().getString(R.string.euro));
        } catch (Exception eio) {
            LogGrp.printStackTrace(eio);
        }

        // Prefixes "http:" to an address with no scheme ("//host/...") and stores the result in
        // the Deal, so later binds skip it.
        if (!getItem(position).getImage().contains("://"))
            getItem(position).setImage("http:" + getItem(position).getImage());

        // Loads the image with the constructor's display options, so the stub placeholder shows
        // until the image arrives.
        ImageLoader.getInstance()
                .displayImage(getItem(position).getImage(), holder.dealImg, options);

        // Smaller text sizes for longer prices
        if (holder.price.getText().toString().length() > 5
                || holder.oldPrice.getText().toString().length() > 4) {
            // Price text drops to 25 sp when it exceeds 5 characters or the old price exceeds 4.
            // For example, a 5-character price beside a 6-character old price still gets 25 sp;
            // otherwise it is 27.
            holder.price.setTextSize(25);
        } else {
            holder.price.setTextSize(27);
        }
        // The old price shrinks to 15 sp past 4 characters, and is 17 otherwise. Both branches set
        // a size, so a recycled row never keeps the previous row's size.
        if (holder.oldPrice.getText().toString().length() > 4) {
            holder.oldPrice.setTextSize(15);
        } else {
            holder.oldPrice.setTextSize(17);
        }

        // The tag is the position as an Integer, not the Deal, so the listener must use it to
        // index the shared list.
        holder.layout.setTag(position);
        holder.layout.setOnClickListener(escolta);
        return convertView;
    }

}
