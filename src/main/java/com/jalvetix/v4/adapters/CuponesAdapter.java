/*
 * Binds one flat list in which header entries and coupon entries sit together. Two view types
 * ensure that a recycled view is always of the right kind. The adapter only draws: the list passed
 * to setCupones decides which coupons appear under each header, and the show flags here only set
 * each header's arrow. The three click listeners come from the caller and are read when rows are
 * bound, so they must be set before the first getView.
 */
package com.jalvetix.v4.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.model.Coupon;
import com.jalvetix.v4.utils.GrpImageLoader;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The user's coupons in three groups (available, expired, used). Coupons with isHeader() are the
 * group headers; the list itself is built by the caller. The show flags say which groups are
 * open: the available group opens with the first load, the other two open on demand.
 */
public class CuponesAdapter extends BaseAdapter {

	/**
	 * These values come back from getItemViewType and must stay within 0 to getViewTypeCount() -
	 * 1, as ListView requires.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_CUPON = 1;

	private Activity ctx;
	private ArrayList<Coupon> cupones;
	private LayoutInflater mInflater;
	/**
	 * Formats the end date as a two-digit day, two-digit month and four-digit year, separated by
	 * slashes.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

	private boolean showDisponibles = true;
	private boolean showCaducados = false;
	private boolean showUsados = false;

	private View.OnClickListener cellListener;
	private View.OnClickListener mapListener;
	private View.OnClickListener headerListener;

	public CuponesAdapter(Activity context, ArrayList<Coupon> cupones) {
		this.ctx = context;
		this.cupones = cupones;
		this.mInflater = context.getLayoutInflater();
	}

	public int getCount() {
		return cupones != null ? cupones.size() : 0;
	}

	public Coupon getItem(int position) {
		return cupones.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the number of TYPE_ values; ListView keeps a separate pool of recycled views
		// for each type.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).isHeader() ? TYPE_HEADER : TYPE_CUPON;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Coupon cupon = getItem(position);
		// getItemViewType uses the same test, so a convertView given here is always a header view
		// for a header and a coupon view for a coupon.
		if (cupon.isHeader()) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_cupon_header, null);
			}
			configHeader(convertView, cupon.getTitle());
		} else {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_cupon, null);
			}
			configCupon(convertView, cupon);
		}
		return convertView;
	}

	/**
	 * The title and the arrow both open or close the group. The arrow carries the title as its
	 * tag, which is how the header listener tells the groups apart.
	 */
	private void configHeader(View view, String title) {
		RobotoTextView titol = (RobotoTextView) view.findViewById(R.id.cupon_header_title);
		ImageView fletxa = (ImageView) view.findViewById(R.id.cupon_header_arrow);
		titol.setText(title);
		titol.setOnClickListener(headerListener);
		fletxa.setTag(title);
		fletxa.setOnClickListener(headerListener);

		boolean obert;
		// Groups are told apart by comparing the shown title with the string resources, so header
		// titles must be exactly those strings. Any other title falls into the used group.
		if (title.equals(ctx.getString(R.string.coupons_titleAvailable))) {
			obert = showDisponibles;
		} else if (title.equals(ctx.getString(R.string.coupons_titleUnAvailable))) {
			obert = showCaducados;
		} else {
			obert = showUsados;
		}
		// icoup marks an open group and icodown a closed one.
		fletxa.setImageResource(obert ? R.drawable.icoup : R.drawable.icodown);
	}

	private void configCupon(View view, Coupon c) {
		GrpImageLoader.loadUrlOnImageView((ImageView) view.findViewById(R.id.cupon_img), c.getImageUrl(),
				R.drawable.placeholdergroupaliagris, ctx);

		TextView title = (TextView) view.findViewById(R.id.cupon_title);
		// The parent's short title is used when it exists; otherwise the coupon's own title is
		// shown.
		title.setText(c.getParentShortTitle() != null ? c.getParentShortTitle() : c.getTitle());

		TextView date = (TextView) view.findViewById(R.id.cupon_date);
		// Hidden when there is no end date or when getShowCuponDates() is "false" in any letter
		// case; null or any other value shows the date.
		if (c.getEndDate() != null && !"false".equalsIgnoreCase(c.getShowCuponDates())) {
			date.setText(ctx.getString(R.string.detallecupon_hasta) + " " + df.format(c.getEndDate()));
			date.setVisibility(View.VISIBLE);
		} else {
			date.setVisibility(View.GONE);
		}

		// The same states, texts and colours as the coupon detail screen.
		TextView state = (TextView) view.findViewById(R.id.cupon_state);
		// The order decides the label. A gift is labelled as a gift even if it is used or expired,
		// and a state of "1" or "4" is labelled used before the expiry check runs.
		if (c.isGift()) {
			state.setText(ctx.getString(R.string.detallecupon_cuponregalado));
			state.setTextColor(Color.BLACK);
		} else if ("1".equals(c.getCouponState()) || "4".equals(c.getCouponState())) {
			state.setText(ctx.getString(R.string.detallecupon_utilizado));
			state.setTextColor(ctx.getResources().getColor(R.color.couponredemption_red));
		} else if (JalvetixConfig.getInstance().isCaducated(c.getEndDate())) {
			state.setText(ctx.getString(R.string.detallecupon_caducado));
			state.setTextColor(ctx.getResources().getColor(R.color.couponredemption_red));
		} else {
			state.setText(ctx.getString(R.string.detallecupon_disponible));
			state.setTextColor(ctx.getResources().getColor(R.color.jalvetix_green));
		}

		// The map icon shows only for a localizable coupon with at least one location.
		ImageView mapa = (ImageView) view.findViewById(R.id.cupon_map);
		// getLocalizable() counts as true for "true" in any case or for "1". A null or empty
		// location list, or a null flag, hides the icon.
		if (c.getCuponLocations() != null && c.getCuponLocations().size() > 0 && c.getLocalizable() != null
				&& (c.getLocalizable().equalsIgnoreCase("true") || c.getLocalizable().equalsIgnoreCase("1"))) {
			mapa.setImageResource(R.drawable.ico_ubicacion_jalvetix);
			mapa.setVisibility(View.VISIBLE);
			// The map listener finds its coupon in the icon's tag.
			mapa.setTag(c);
			mapa.setOnClickListener(mapListener);
		} else {
			mapa.setVisibility(View.GONE);
		}

		// The whole row carries its coupon as a tag for cellListener; taps on the clickable map
		// icon go to the map listener instead.
		view.setTag(c);
		view.setOnClickListener(cellListener);
	}

	/**
	 * Replacing the list does not refresh the view; notifyDataSetChanged() has to follow.
	 */
	public void setCupones(ArrayList<Coupon> cupones) {
		this.cupones = cupones;
	}

	public void setCellListener(View.OnClickListener cellListener) {
		this.cellListener = cellListener;
	}

	public void setMapListener(View.OnClickListener mapListener) {
		this.mapListener = mapListener;
	}

	public void setHeaderListener(View.OnClickListener headerListener) {
		this.headerListener = headerListener;
	}

	public boolean isShowDisponibles() {
		return showDisponibles;
	}

	/**
	 * The show flags are read only when headers are bound, so a change needs
	 * notifyDataSetChanged() before the arrows update.
	 */
	public void setShowDisponibles(boolean showDisponibles) {
		this.showDisponibles = showDisponibles;
	}

	public boolean isShowCaducados() {
		return showCaducados;
	}

	public void setShowCaducados(boolean showCaducados) {
		this.showCaducados = showCaducados;
	}

	public boolean isShowUsados() {
		return showUsados;
	}

	public void setShowUsados(boolean showUsados) {
		this.showUsados = showUsados;
	}
}
