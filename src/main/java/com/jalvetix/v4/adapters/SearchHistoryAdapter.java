/*
 * Shows the search-history keys, one text row per SearchText, and reuses recycled rows through a
 * ViewHolder tag. The list stays null until setSearchTexts is called, and until then getCount
 * reports zero rows.
 */
package com.jalvetix.v4.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.model.SearchText;
import com.jalvetix.v4.utils.RobotoTextView;

import java.util.ArrayList;

public class SearchHistoryAdapter extends BaseAdapter {

    private Activity activity;

    private ArrayList<SearchText> searchTexts;

    private LayoutInflater mInflater;

    public SearchHistoryAdapter(Activity context) {
        this.activity = context;
        this.mInflater = context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return searchTexts != null ? searchTexts.size() : 0;
    }

    @Override
    public String getItem(int i) {
        // Returns the entry's key, or null when the list is null or i is past its end.
        return searchTexts != null && searchTexts.size() > i ? searchTexts.get(i).getKey() : null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        final ViewHolder holder;

        if (convertView == null) {

            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.cell_search_history_layout, null);

            holder.search= (RobotoTextView) convertView.findViewById(R.id.searchHistoryText);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The text is set on every call, so a recycled row always shows the key for its current
        // position.
        holder.search.setText(getItem(position));

        return convertView;
    }

    public ArrayList<SearchText> getSearchTexts() {
        return searchTexts;
    }

    /**
     * This swaps the list reference that getCount and getItem read.
     */
    public void setSearchTexts(ArrayList<SearchText> searchTexts) {
        this.searchTexts = searchTexts;
    }


    private class ViewHolder {
        RobotoTextView search;
    }

}
