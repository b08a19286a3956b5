/*
 * Builds one deal card per Deal for a list, sized from the screen width. The constructor computes
 * the card, image and icon sizes once, and every card shares the same LayoutParams objects. Each
 * getView call inflates a new layout and fills in the title, the prices, the rating and a category
 * icon. It also starts asynchronous loads for the deal image and the icon, and the deal-image
 * callbacks write into that call's holder. getItem returns null and getItemId returns 0, so
 * callers can reach the data only through getDeals.
 */
package com.jalvetix.v4.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bzutils.BZUtils;
import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.model.Category;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.utils.GrpImageLoader;
import com.jalvetix.v4.utils.RatingLayout;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;

public class LayoutAdapter extends BaseAdapter {

    private Activity ctx;

    private ArrayList<Deal> deals;

    public int borra = 0;

    public View.OnClickListener escolta;

    int width = 0;
    int height = 0;
    int imgHeight = 0;

    int margin;

    private LayoutInflater mInflater;
    RelativeLayout.LayoutParams cellParams;
    LinearLayout.LayoutParams imgParams;
    RelativeLayout.LayoutParams iconParams;

    public LayoutAdapter(ArrayList<Deal> deals, Activity c) {

        ctx = c;

        // Integer division runs before the multiply, so a 1080 px screen gives 10 * 70 = 700 px
        // wide rather than 756. The image band is then 700 / 2.5 = 280 px high, and the card is 10
        // * 60 = 600 px high.
        width = (BZUtils.getScreenWidht(ctx) / 100) * 70;
        imgHeight = (int) (width / 2.5);
        height = (BZUtils.getScreenWidht(ctx) / 100) * 60;

        imgParams = new LinearLayout.LayoutParams(width, imgHeight);

        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cellParams = new RelativeLayout.LayoutParams(width, height);

        // The cast requires home_pestanacell to resolve to a bitmap drawable. Only its pixel size
        // is used, to size the category icon.
        final BitmapDrawable bd = (BitmapDrawable) c.getResources().getDrawable(
                R.drawable.home_pestanacell);

        // The icon is half the bitmap's width and height in integer arithmetic, so an 81x60 bitmap
        // gives 40x30.
        iconParams = new RelativeLayout.LayoutParams(
                bd.getBitmap().getWidth() * 1 / 2, bd.getBitmap().getHeight() * 1 / 2);

        // getDimension returns pixels as a float, and the cast truncates them.
        margin = (int) ctx.getResources().getDimension(R.dimen.padding_5);

        iconParams.setMargins(margin, margin, 0, 0);

        this.deals = deals;

    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is never asked for a position.
        return deals != null ? deals.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The recycled convertView is not reused: a fresh layout is inflated and a new holder is
        // built on every call, so the tag set below is never read back here.
        final ViewHolder holder = new ViewHolder();

        convertView = mInflater.inflate(R.layout.home_deal_fragment_layout, null);

        holder.title = (RobotoTextView) convertView.findViewById(R.id.homeDealFragmentTitle);
        holder.oldPrice = (RobotoTextView) convertView.findViewById(R.id.homeDealFragmentOldPrice);
        holder.discount = (RobotoTextView) convertView.findViewById(R.id.homeDealFragmentDiscount);
        holder.price = (RobotoTextView) convertView.findViewById(R.id.homeDealFragmentPrice);
        holder.dealImg = (ImageView) convertView.findViewById(R.id.homeDealFragmentImg);
        holder.ratingLayout = (LinearLayout) convertView.findViewById(R.id.homeDealFragmentRatingLayout);
        holder.ratingStarsLayout = (RatingLayout) convertView.findViewById(R.id.homeDealFragmentRatingImg);
        holder.ratingSamples = (RobotoTextView) convertView.findViewById(R.id.homeDealFragmentRatingText);
        holder.cell = (RelativeLayout) convertView.findViewById(R.id.homeDealFragmentCell);
        // cellParams is one object shared by all cards, so these calls mutate it again on each
        // row. They set the same centring rule and a left margin of twice the padding each time.
        cellParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        cellParams.setMargins(margin * 2, 0, 0, 0);
        holder.cell.setLayoutParams(cellParams);

        holder.dealImg.setLayoutParams(imgParams);

        holder.categoryIcon = (ImageView) convertView.findViewById(R.id.homeDealFragmentIcon);

        holder.categoryIcon.setLayoutParams(iconParams);

        holder.categoryIconBackground = (ImageView) convertView.findViewById(R.id.homeDealFragmentIconBackground);

        convertView.setTag(holder);

        holder.title.setText(deals.get(position).getTitle());

        // Hide the old price and discount when the deal asks to hide its price
        if((deals.get(position).getHidePrice() != null && deals.get(position).getHidePrice().equalsIgnoreCase("1") )
                || (deals.get(position).getHidePrice() != null && deals.get(position).getHidePrice().equalsIgnoreCase("true"))){

            holder.oldPrice.setVisibility(View.GONE);
            holder.discount.setVisibility(View.GONE);

        }else{

            holder.oldPrice.setVisibility(View.VISIBLE);
            holder.discount.setVisibility(View.VISIBLE);

        }


        // Price strings go through Double.parseDouble; a null or non-numeric price ends this block
        // early and leaves the remaining price texts empty.
        try {
            holder.oldPrice.setText(JalvetixConfig.getInstance().decimalFunction(Double
                    .parseDouble(deals.get(position).getPrice()))
                    + ctx.getString(R.string.euro));

            // OR-ing the flag adds the strike-through while keeping the view's existing paint
            // flags.
            holder.oldPrice.setPaintFlags(holder.oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // The discount is shown as the raw value with a percent sign, without parsing.
            holder.discount.setText(deals.get(position).getDiscount() + ctx.getString(R.string.percent));

            holder.price.setText(JalvetixConfig.getInstance().decimalFunction(Double.parseDouble(deals.get(position).getSpecialPrice()))
                    + ctx.getString(R.string.euro));
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Scheme-less URLs such as "//host/a.jpg" get "http:" prefixed. The prefixed URL is stored
        // back on the Deal, so later calls find "://" and leave it alone.
        if (!deals.get(position).getImage().contains("://")) {
            deals.get(position).setImage("http:".concat( deals.get(position).getImage()));
        }

        String img = "";
        // Panoramic deals load getImagePanoramic instead, and the scheme prefix above is not
        // applied to that URL.
        if (deals.get(position).isPanoramicImage()) {
            img = deals.get(position).getImagePanoramic();
        } else {
            img = deals.get(position).getImage();
        }

        GrpImageLoader.loadUrlOnImageView(holder.dealImg, img,
                R.drawable.placeholdergroupaliagris, ctx, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Failure and cancellation both fall back to the same grey placeholder,
                        // centred.
                        holder.dealImg.setImageResource(R.drawable.placeholdergroupaliagris);
                        holder.dealImg.setScaleType(ScaleType.FIT_CENTER);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        // Panoramic images are shown uncropped, and a null bitmap goes through
                        // this branch, which keeps the scaling code below from dereferencing it.
                        if (deals.get(position).isPanoramicImage() || loadedImage == null) {
                            holder.dealImg.setImageBitmap(loadedImage);
                            holder.dealImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        } else {

                            // Scale to the cell width keeping the aspect ratio, then crop to the image height
                            Matrix matrix = holder.dealImg.getImageMatrix();

                            float imgw = width;
                            float realimgH = loadedImage.getHeight();
                            float realimgW = loadedImage.getWidth();
                            // For example, a 1000x750 image scaled to width 700 gets a height of
                            // 0.75 * 700 = 525.
                            int scaledHeight = (int) ((realimgH / realimgW) * imgw);

                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(loadedImage, (int) imgw,
                                    scaledHeight, true);

                            // Keeps the top strip of width x imgHeight, e.g. 700x280 from the
                            // 700x525 scaled bitmap; a scaled bitmap lower than imgHeight is kept whole.
                            Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, width, Math.min(imgHeight, scaledHeight), matrix, true);

                            holder.dealImg.setImageBitmap(croppedBitmap);
                            holder.dealImg.setScaleType(ScaleType.FIT_CENTER);

                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        holder.dealImg.setImageResource(R.drawable.placeholdergroupaliagris);
                        holder.dealImg.setScaleType(ScaleType.FIT_CENTER);
                    }
                });

        /**
         * Rating
         */
        if (deals.get(position).getRating() != null && deals.get(position).getRating().getSamples() != null && deals.get(position).getRating().getSamples() > 0) {
            // The row is shown only when a rating exists and its sample count is above zero. The
            // text reads as "(count label)", where the label comes from getSamplesString.
            holder.ratingLayout.setVisibility(View.VISIBLE);
            holder.ratingStarsLayout.setRating(deals.get(position).getRating().getScore());
            holder.ratingSamples.setText("(" + deals.get(position).getRating().getSamples() + " " + deals.get(position).getRating().getSamplesString(ctx) + ")");
        } else {
            holder.ratingLayout.setVisibility(View.GONE);
        }

        Category category = null;

        // This is a linear scan of the configured categories, and the first one whose id equals
        // the deal's main category wins. With no match, category stays null.
        for (Category c: JalvetixConfig.getInstance().getCategorias()) {

            if (c.getId().equals(deals.get(position).getMainCategory())) {
                category = c;
                break;
            }

        }


        // The URL is the images directory string, then the screen density type, then
        // "<categoryId>.png", joined with slashes. Without a category, an empty URL is passed with
        // placeholder 0.
        String categoryImg = "";
        if (category != null)
            categoryImg = ctx.getString(R.string.urlimagesdirectorio) + "/" +
                    JalvetixConfig.getInstance().getTypeDensityScreen(ctx) + "/" + category.getId() + ".png";


        GrpImageLoader.loadUrlOnImageView(holder.categoryIcon, categoryImg, 0, ctx);
        return convertView;
    }

    public ArrayList<Deal> getDeals() {
        return deals;
    }

    /**
     * This replaces the list reference that getCount and getView read from.
     */
    public void setDeals(ArrayList<Deal> deals) {
        this.deals = deals;
    }

    public class ViewHolder {
        RobotoTextView title, oldPrice, discount, price, ratingSamples;
        ImageView dealImg, categoryIcon, categoryIconBackground;
        LinearLayout ratingLayout;
        RatingLayout ratingStarsLayout;
        RelativeLayout cell;
    }

}
