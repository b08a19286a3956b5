/*
 * LinearLayout that shows a rating as five star images created once in every constructor.
 * setRating stores the value and redraws all five stars, each chosen as full, half or empty by
 * comparing the rating with the star's position.
 */
package com.jalvetix.v4.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvetix.jalvetix.R;

/**
 *  Class RatingLayout to customize the ratings view
 *
 */
    public class RatingLayout extends LinearLayout {

        /**
         * Starts at 0, so all stars show empty until setRating is called.
         */
        private double rating = 0;
        private ImageView star1;
        private ImageView star2;
        private ImageView star3;
        private ImageView star4;
        private ImageView star5;
        private Context c;
        
        public RatingLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            addStars();
        }

        public RatingLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            addStars();
        }

        public RatingLayout(Context context) {
            super(context);
            addStars();
        }

        private void addStars(){

            star1 = new ImageView(getContext());
            // One LayoutParams object is shared by all five stars, each with a right margin of 5
            // pixels.
            LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            starParams.setMargins(0, 0, 5, 0);
            star1.setLayoutParams(starParams);
            super.addView(star1);

            star2 = new ImageView(getContext());
            star2.setLayoutParams(starParams);
            super.addView(star2);

            star3 = new ImageView(getContext());
            star3.setLayoutParams(starParams);
            super.addView(star3);

            star4 = new ImageView(getContext());
            star4.setLayoutParams(starParams);
            super.addView(star4);

            star5 = new ImageView(getContext());
            star5.setLayoutParams(starParams);
            super.addView(star5);

            // Draws the initial state, which is five empty stars while rating is 0.
            configStars();

        }
        
        private void configStars(){
            setImageViewToStar(star1,1);
            setImageViewToStar(star2,2);
            setImageViewToStar(star3,3);
            setImageViewToStar(star4,4);
            setImageViewToStar(star5,5);
        }

        /**
         * Any value is accepted: 5 or more fills every star, and 0 or less empties every star.
         */
        public void setRating(double r){
            rating=r;
            configStars();
        }

        private void setImageViewToStar(ImageView star, int starNumber){
        	
            // Example: with rating 3.5, stars 1 to 3 are full, star 4 is half since 3.5 lies
            // between 3 and 4, and star 5 is empty; with 3.0 star 4 is empty, so a half star
            // appears only for a fractional rating.
            if(rating>=starNumber){
                star.setImageResource(R.drawable.home_star);
            } else if(rating<=starNumber-1){
                star.setImageResource(R.drawable.home_emptystar);
            } else {
                star.setImageResource(R.drawable.home_halfstar);
            }
        }

    }
