/*
 * Both values are boxed, so an absent key stays null and a missing rating can be told apart from a
 * zero score.
 */
package com.jalvetix.v4.model;

import android.content.Context;

import com.jalvetix.jalvetix.R;

import java.io.Serializable;

/**
 * The "ratings" object of a deal (read by Gson; field names are the JSON keys): the average score
 * (0 to 5) and how many ratings it comes from.
 */
public class Rating implements Serializable {

	private Double score;
	private Integer samples;

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public Integer getSamples() {
		return samples;
	}

	public void setSamples(Integer samples) {
		this.samples = samples;
	}

	/**
	 * The word shown after the number of ratings, singular or plural to match it.
	 */
	public String getSamplesString(Context ctx) {
		// samples is unboxed to int here, so it must be set. The locale's plural rules then pick
		// the form, for example singular for 1 and plural for 5.
		return ctx.getResources().getQuantityString(R.plurals.rating_samples, samples);
	}
}
