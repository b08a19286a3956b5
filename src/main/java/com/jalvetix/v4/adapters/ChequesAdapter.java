/*
 * Binds Voucher rows through a ViewHolder kept in each row's tag, so the four views are looked up
 * only when a row is inflated. Amounts go through the config singleton's decimalFunction and are
 * followed by a space and the euro string from resources.
 */
package com.jalvetix.v4.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.model.Voucher;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.util.ArrayList;

/**
 * Gift vouchers of the user: name, amount, minimum purchase and expiry date. Row taps are
 * handled by the list's item click listener.
 */
public class ChequesAdapter extends BaseAdapter {

	private Activity ctx;
	private ArrayList<Voucher> cheques;
	private LayoutInflater mInflater;

	/**
	 * Created with the inflated row and fetched back from its tag when the row is reused.
	 */
	private class ViewHolder {
		TextView name;
		TextView amount;
		TextView minPurchase;
		TextView expireDate;
	}

	public ChequesAdapter(Activity context, ArrayList<Voucher> cheques) {
		this.ctx = context;
		this.cheques = cheques;
		this.mInflater = context.getLayoutInflater();
	}

	public int getCount() {
		// A null list gives zero rows, so getItem is never asked for a position in it.
		return cheques != null ? cheques.size() : 0;
	}

	public Voucher getItem(int position) {
		return cheques.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.row_cheque, null);
			holder.name = (TextView) convertView.findViewById(R.id.cheque_name);
			holder.amount = (TextView) convertView.findViewById(R.id.cheque_amount);
			holder.minPurchase = (TextView) convertView.findViewById(R.id.cheque_minpurchase);
			holder.expireDate = (TextView) convertView.findViewById(R.id.cheque_expiredate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Voucher cheque = getItem(position);
		// Built once per row and shared by the amount and the minimum line: the shown text is
		// decimalFunction's output followed by this suffix.
		String euro = " " + ctx.getString(R.string.euro);
		holder.name.setText(cheque.getName());
		holder.amount.setText(JalvetixConfig.getInstance().decimalFunction(cheque.getAmount()) + euro);
		// Vouchers without a minimum purchase leave that line out.
		if (cheque.getMinPurchase() != null && cheque.getMinPurchase() > 0) {
			holder.minPurchase.setText("Compra m\u00ednima: "
					+ JalvetixConfig.getInstance().decimalFunction(cheque.getMinPurchase()) + euro);
			// Set back to VISIBLE because a recycled row may have been hidden for a voucher with
			// no minimum. The null check comes first because the boxed value is unboxed for the >
			// 0 test, and zero or negative minimums are hidden too.
			holder.minPurchase.setVisibility(View.VISIBLE);
		} else {
			holder.minPurchase.setVisibility(View.GONE);
		}
		// The expiry value is shown as the model returns it, with no formatting here.
		holder.expireDate.setText("V\u00e1lido hasta: " + cheque.getExpireDate());
		return convertView;
	}
}
