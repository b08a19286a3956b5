/*
 * Binds a list of Deal objects to search-result rows, one row per deal, each built from the
 * cell_search_deal_layout layout. The constructor initialises the shared ImageLoader and fixes a
 * thumbnail size from the screen width. setDeals supplies the list that getCount, getItem and
 * getView all read. getView fills the title, a location line with an optional distance, the
 * prices, the rating and the image. It tags the row's layout with its Deal, so the listener set
 * through setEscolta can tell which deal was tapped.
 */
package com.jalvetix.v4.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.utils.GrpImageLoader;
import com.jalvetix.v4.utils.RatingLayout;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.utils.TimeCalculator;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public class DealsAdapter extends BaseAdapter {

	private Activity ctx;
	private ArrayList<Deal> deals;
	private LayoutInflater mInflater;
	TimeCalculator tm;
	DisplayImageOptions options;
	boolean permanent = false;
	private View.OnClickListener escolta;
	private LinearLayout.LayoutParams imgParams;

	/**
	 * Holds the row's child views found by findViewById; here a new holder is made for every row.
	 */
	public class ViewHolder {
		RobotoTextView name;
		RobotoTextView address;
		ImageView imatgeubi;
		RobotoTextView discount;
		RobotoTextView oldPrice;
		RobotoTextView price;
		ImageView dealImg;
		LinearLayout layout;
		LinearLayout ratingLayout;
		RatingLayout ratingScore;
		RobotoTextView ratingSamples;
	}

	/**
	 * The activity supplies the inflater, the resources used for price text, and the screen width
	 * used for the thumbnail size.
	 */
	public DealsAdapter(Activity context, ArrayList<Deal> deals) {
		this.ctx = context;
		this.mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tm = new TimeCalculator();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).build();
		// Configures the process-wide ImageLoader singleton with default settings; it must be
		// initialised before any displayImage call.
		ImageLoader.getInstance().init(config);
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.placeholdergroupaliagris)
				.resetViewBeforeLoading(false).delayBeforeLoading(200)
				.cacheInMemory(true).cacheOnDisc(true)
				.build();
		
		// Thumbnail width is the screen width divided by 3.5, and height is that width divided by
		// 1.3. For a 1080-pixel-wide screen that gives 308 by 236 pixels after truncation. One
		// LayoutParams object is shared by all rows.
		int width = (int) (JalvetixConfig.getInstance().getScreenWidht(ctx) / 3.5);
		imgParams = new LinearLayout.LayoutParams(width,(int)(width/1.3));
		
		setDeals(deals);
	}

	public ArrayList<Deal> getDeals() {
		return deals;
	}

	public void setDeals(ArrayList<Deal> deals) {
		this.deals = deals;
	}

	public int getCount() {

		// A null list counts as empty, so the list shows no rows instead of failing.
		return getDeals() != null ? getDeals().size() : 0;

	}

	/**
	 * Rows whose tipo equals "flash" in any case get type 0, and all others get type 1; tipo must
	 * be non-null here.
	 */
	public int getItemViewType(int position) {
		return getDeals().get(position).getTipo()
				.equalsIgnoreCase("flash") ? 0 : 1;
	}

	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Indexes the list directly, so position must be below getCount.
	 */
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

	/**
	 * Builds a fresh row on every call: the passed convertView is replaced by a new inflation, so
	 * no text, visibility or paint flag carries over from a previous deal.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		getItemViewType(position);
		ViewHolder holder = new ViewHolder();
		convertView = mInflater.inflate(R.layout.cell_search_deal_layout, null);/*****Custom Layout for Search*********/
		holder.name = (RobotoTextView) convertView.findViewById(R.id.cellDealTitle);
		holder.dealImg = (ImageView) convertView.findViewById(R.id.cellDealImg);

		holder.oldPrice = (RobotoTextView) convertView
				.findViewById(R.id.cellDealPricesOld);
		holder.discount = (RobotoTextView) convertView
				.findViewById(R.id.cellDealPricesDiscount);
		holder.price = (RobotoTextView) convertView
				.findViewById(R.id.cellDealPricesPrice);
		holder.layout = (LinearLayout) convertView
				.findViewById(R.id.cellDealLayout);

		holder.address = (RobotoTextView) convertView
				.findViewById(R.id.cellDealLocationText);
		holder.imatgeubi = (ImageView) convertView
				.findViewById(R.id.cellDealLocationImg);
		holder.ratingLayout = (LinearLayout) convertView.findViewById(R.id.cellDealRatingLayout);
		holder.ratingScore = (RatingLayout) convertView.findViewById(R.id.cellDealRatingImg);
		holder.ratingSamples = (RobotoTextView) convertView.findViewById(R.id.cellDealRatingText);
	

		permanent = false;

		convertView.setTag(holder);

		// The title is parsed as HTML, so markup and entities in it are rendered rather than shown
		// literally.
		holder.name.setText(Html.fromHtml(getItem(position).getTitle()));
		
		if (getItem(position).getLocationSummary() != null) {
			// Flags 1, 2 and 3 each show the address and pick a different icon. Any other flag
			// hides both, though the address text is still set below.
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
			String address = getItem(position).getLocationSummary().getText();
			Integer distance = getItem(position)
					.getDistance(ctx, false);
			// Distance is appended only when localizable is null or anything other than "false",
			// and the distance is neither 99999 nor -1, which the code treats as no usable
			// distance. For example, address "Centro" with distance 12 becomes "Centro (12 Km)".
			if((getItem(position).getLocalizable() == null || !getItem(position).getLocalizable()
					.equalsIgnoreCase("false")) && (distance != 99999 && distance != -1))
				address += " (" + distance + " Km)";
			holder.address.setText(address);
		} else {
			holder.address.setVisibility(View.GONE);
			holder.imatgeubi.setVisibility(View.GONE);
		}
		// A hidePrice of "1" or "true", in any case, hides the old price and the discount; the
		// current price stays visible.
		if (getItem(position).getHidePrice() != null
				&& (getItem(position).getHidePrice().equalsIgnoreCase("1")
				|| getItem(position).getHidePrice().equalsIgnoreCase(
						"true"))) {
			holder.oldPrice.setVisibility(View.GONE);
			holder.discount.setVisibility(View.GONE);
		} else {
			holder.oldPrice.setVisibility(View.VISIBLE);
			holder.discount.setVisibility(View.VISIBLE);
		}
		
		
		// If the price or special price does not parse as a double, the remaining setText calls
		// are skipped and those views keep the text from the layout.
		try {
			
			holder.oldPrice.setText(JalvetixConfig
					.getInstance().decimalFunction(
							Double.parseDouble(getItem(position)
									.getPrice()))
							+ ctx.getResources().getString(R.string.euro));		
			// OR-ing keeps the existing paint flags and adds strike-through to the old price.
			holder.oldPrice.setPaintFlags(holder.oldPrice.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
			holder.discount.setText(getItem(position).getDiscount()
					+ ctx.getResources().getString(R.string.percent));
			holder.price
					.setText(JalvetixConfig.getInstance()
							.decimalFunction(
									Double.parseDouble(getItem(position)
											.getSpecialPrice()))
							+ ctx.getResources()
									.getString(R.string.euro));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!getItem(position).getImage().contains("://"))
			getItem(position).setImage(
					"http:" + getItem(position).getImage());
		
		// Applies the shared thumbnail size computed in the constructor.
		holder.dealImg.setLayoutParams(imgParams);
		GrpImageLoader.loadUrlOnImageView(holder.dealImg,
				getItem(position).getImage(),
				R.drawable.placeholdergroupaliagris, ctx);

		// The tapped layout carries its Deal as its tag, so the listener gets the Deal itself
		// rather than a position.
		holder.layout.setTag(getItem(position));
		holder.layout.setOnClickListener(escolta);
		
		// The rating block shows only for a non-null rating whose sample count is above zero. For
		// example, 12 samples show "(12 " followed by the text from getSamplesString and ")".
		if(getItem(position).getRating() != null && getItem(position).getRating().getSamples() != null && getItem(position).getRating().getSamples()>0){
			holder.ratingLayout.setVisibility(View.VISIBLE);
			holder.ratingScore.setRating(getItem(position).getRating().getScore());
			holder.ratingSamples.setText("("+getItem(position).getRating().getSamples()+" "+getItem(position).getRating().getSamplesString(ctx)+")");
		}else{
			holder.ratingLayout.setVisibility(View.GONE);
		}
				
		return convertView;
	}

}
