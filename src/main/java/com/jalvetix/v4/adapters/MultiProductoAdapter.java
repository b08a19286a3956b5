/*
 * Lists deals as product cells, with or without a photo depending on haveFoto, and reuses recycled
 * rows through a ViewHolder tag. The constructor initialises the shared ImageLoader singleton and
 * builds the display options used for every row image. A header is shown above row 0 and above the
 * row at firstNoPurchasablePosition, which callers set. Its text and colour come from whether that
 * row's deal is purchasable.
 */
package com.jalvetix.v4.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MultiProductoAdapter extends BaseAdapter
{
    public Context context;
	public LayoutInflater mInflater;
	/**
	 * The constructor replaces this empty list with the list it is given, and getCount and getItem
	 * read that list without a null check.
	 */
	public List<Deal> arrayP = new ArrayList<Deal>();
	DisplayImageOptions options;
    boolean haveFoto=true;

    /**
     * -1 matches no position, so until a caller sets it only row 0 shows a header.
     */
    private int firstNoPurchasablePosition=-1;

	static class ViewHolder
	{
		RobotoTextView title,oldprice,discount,price,header;
		ImageView imatgedeal;
		RelativeLayout headerLayout;
	}

    public MultiProductoAdapter(Context c, List<Deal> productos, Boolean haveFoto)
    {
        this.context = c;
        arrayP = productos;
        // The Boolean argument is unboxed here.
        this.haveFoto=haveFoto;

        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();

        // Initialize ImageLoader with created configuration
        ImageLoader.getInstance().init(config);

        // Each image shows the placeholder stub while it loads, starts after a 200 ms delay, and
        // is cached both in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.placeholdergroupaliagris)
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(200)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

    }

	@Override
	public int getCount()
	{
		return this.arrayP.size();
	}

	@Override
	public Deal getItem(int position)
	{
		return this.arrayP.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		
		ViewHolder holder;
		
		if(convertView==null)
		{
			holder = new ViewHolder();
            // The layout is chosen only when inflating, so a recycled row keeps the variant it was
            // created with. Both layouts are read through the same view ids.
            if (haveFoto) {
                vi = this.mInflater.inflate(R.layout.cellmultiproducto, null);
            } else {
                vi = this.mInflater.inflate(R.layout.cellmultiproductosinfoto, null);
            }

			holder.title= (RobotoTextView) vi.findViewById(R.id.title);
			holder.discount=(RobotoTextView)vi.findViewById(R.id.discount);
			holder.oldprice = (RobotoTextView) vi.findViewById(R.id.oldprice);
			holder.price=(RobotoTextView)vi.findViewById(R.id.price);
			holder.imatgedeal=(ImageView)vi.findViewById(R.id.imatgedeal);

            holder.header= (RobotoTextView)vi.findViewById(R.id.elige);
            holder.headerLayout = (RelativeLayout)vi.findViewById(R.id.selectorverde);
			
			vi.setTag(holder);
		}
		else
		{
			holder=(ViewHolder)vi.getTag();
		}

		holder.title.setText(this.arrayP.get(position).getTitle());
		// If a price fails to parse, the rest of this block is skipped, and a recycled row keeps
		// whatever texts it already showed.
		try {
			holder.oldprice.setText(JalvetixConfig.getInstance().decimalFunction(Double.parseDouble(this.getItem(position).getPrice()))+ context.getResources().getString(R.string.euro));
			holder.oldprice.setPaintFlags(holder.oldprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.discount.setText(this.getItem(position).getDiscount()+context.getResources().getString(R.string.percent));
			holder.price.setText(JalvetixConfig.getInstance().decimalFunction(Double.parseDouble(this.getItem(position).getSpecialPrice()))+context.getResources().getString(R.string.euro));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A URL without a scheme gets "http:" prefixed and stored back on the Deal, so the next
		// call sees "://" and leaves it as is.
		if(!this.getItem(position).getImage().contains("://")){
			this.getItem(position).setImage("http:".concat(this.getItem(position).getImage()));
		}

        ImageLoader.getInstance().displayImage(this.getItem(position).getImage(), holder.imatgedeal, options);

        // Text and colour are set on every row, but only the rows picked below actually show the
        // header.
        if(getItem(position).isPurchasable()){
            holder.header.setText(context.getString(R.string.deal_chooseProduct));
            holder.headerLayout.setBackgroundColor(context.getResources().getColor(R.color.jalvetix_green));
        }else{
            holder.header.setText(context.getString(R.string.dealAgotados));
            holder.headerLayout.setBackgroundColor(context.getResources().getColor(R.color.deal_distance_gray));
        }

        // Header shown on the first item and on the first sold-out item
        if(position==firstNoPurchasablePosition){
            holder.headerLayout.setVisibility(View.VISIBLE);
        }else if(position==0){
            holder.headerLayout.setVisibility(View.VISIBLE);
        }else{
            holder.headerLayout.setVisibility(View.GONE);
        }

		return vi;
	}

    public int getFirstNoPurchasablePosition() {
        return firstNoPurchasablePosition;
    }

    public void setFirstNoPurchasablePosition(int firstNoPurchasablePosition) {
        this.firstNoPurchasablePosition = firstNoPurchasablePosition;
    }

}
