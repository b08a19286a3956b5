/*
 * Search screen with a text field, a search button and a list of past searches. The history map is
 * read from a private file when the view is created, filtered on every keystroke into the list
 * adapter, and written back to the file after each accepted search. A search can be triggered by
 * the keyboard's search action, the button, a tap on a history row, or once automatically with
 * text passed to newInstance; each path goes through checkSearch, which records the query and
 * opens DealsActivity with it.
 */
package com.jalvetix.v4.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.bzutils.BZScreenHelper;
import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.jalvetix.jalvetix.DealsActivity;
import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.adapters.SearchHistoryAdapter;
import com.jalvetix.v4.model.SearchText;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.utils.MyProgressDialog;
import com.jalvetix.v4.utils.RobotoButton;
import com.jalvetix.v4.utils.RobotoEditText;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class BuscadorFragment extends Fragment {

    private RobotoEditText searchEdit;

    private SearchHistoryAdapter hAdapter;
    /**
     * Keyed by the trimmed, lower-cased query, so repeating a search replaces its entry and
     * refreshes its date rather than adding a duplicate.
     */
    private HashMap<String, SearchText> historial;
    MyProgressDialog progress;
    /**
     * Set only by newInstance(String); hasDoneAutoSearch makes sure it is searched at most once
     * per fragment instance, even if the view is created again.
     */
    private String autoSearch;
    private boolean hasDoneAutoSearch = false;

    public static BuscadorFragment newInstance() {
        return new BuscadorFragment();
    }

    public static BuscadorFragment newInstance(String autoSearch) {
        BuscadorFragment buscadorFragment = new BuscadorFragment();
        buscadorFragment.autoSearch = autoSearch;
        return buscadorFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(R.layout.buscador_fragment_layout, null);
        // Loaded here, before onViewCreated, because setting text there fires the watcher, which
        // reads this map.
        historial = loadHistorial();
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout searchLayout = (LinearLayout) view.findViewById(R.id.homeSearchLayout);
        searchLayout.setBackgroundResource(R.drawable.search_border);
        int padding = BZScreenHelper.dpToPx(getActivity(), 5);
        searchLayout.setPadding(padding, padding, padding, padding);
        searchEdit = (RobotoEditText) view.findViewById(R.id.homeSearchEdit);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, final int actionId, KeyEvent event) {
                switch (actionId) {

                    case EditorInfo.IME_ACTION_SEARCH:
                        checkSearch(searchEdit);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the editor action unconsumed after the search has been
                // started.
                return false;
            }
        });

        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, including the setText calls for the automatic search and
                // history taps, so the list always matches the field.
                configHistorial(searchEdit.getText().toString());

            }
        };

        searchEdit.addTextChangedListener(tw);

        RobotoButton searchButton = (RobotoButton) view.findViewById(R.id.homeSearchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkSearch(searchEdit);
            }
        });

        hAdapter = new SearchHistoryAdapter(getActivity());
        ListView searchList = (ListView) view.findViewById(R.id.searchHistoryList);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setText refilters the list through the watcher before the search starts with the
                // tapped text.
                searchEdit.setText(hAdapter.getItem(position));
                checkSearch(searchEdit);
            }
        });
        searchList.setAdapter(hAdapter);

        // Runs the automatic search the first time the view is built; later rebuilds, or no
        // autoSearch text, just show the keyboard.
        if (autoSearch != null && !hasDoneAutoSearch) {
            searchEdit.setText(autoSearch);
            hasDoneAutoSearch = true;
            checkSearch(searchEdit);
        } else {
            BZUtils.showKeyboard(getActivity(), searchEdit);
        }
        // Puts the cursor after any text placed in the field.
        searchEdit.setSelection(searchEdit.getText().toString().length());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the keyboard only while an automatic search is still pending; after it has run,
        // coming back to this screen shows the keyboard again with the cursor at the end.
        if (searchEdit != null && (autoSearch == null || hasDoneAutoSearch)) {
            BZUtils.showKeyboard(getActivity(), searchEdit);
            searchEdit.setSelection(searchEdit.getText().toString().length());
        }
    }

    private void checkSearch(RobotoEditText searchEdit) {
        BZUtils.hideKeyboard(getActivity());
        // Queries of two characters or fewer after trimming only hide the keyboard: "ab " trims to
        // "ab" and is ignored, while "abc" is searched.
        if (searchEdit.getText().toString().trim().length() > 2) {
            SearchText search = new SearchText();
            search.setDate(new Date());
            // The history key is trimmed and lower-cased, but the tracking event and the intent
            // extra use the raw text, e.g. " Pizza " is stored as "pizza" and sent as " Pizza ".
            search.setKey(searchEdit.getText().toString().trim().toLowerCase());
            historial.put(search.getKey(), search);
            saveHistorial();
            AppsFlyerLib.sendTrackingWithEvent(getActivity(), "Search_" + searchEdit.getText().toString(), "");
            Intent dealsSearchIntent = new Intent(getActivity(), DealsActivity.class);
            dealsSearchIntent.putExtra("searchText", searchEdit.getText().toString());
            getActivity().startActivity(dealsSearchIntent);
            getActivity().overridePendingTransition(R.anim.nothing, R.anim.nothing);
        }
    }


    /**
     * Shows history keys that contain the lower-cased filter, leaving out the key equal to the
     * filter ignoring case. With history {"pizza", "pizzeria"}, filter "pizz" lists both and
     * "pizza" lists only "pizzeria"; an empty filter matches every non-empty key, so the whole
     * history is shown.
     */
    private void configHistorial(String filter) {
        LogGrp.d("Configura historial: " + filter);
        Iterator<String> it = historial.keySet().iterator();
        ArrayList<SearchText> list = new ArrayList<SearchText>();
        while (it.hasNext()) {
            String key = it.next();
            SearchText searchtext = historial.get(key);
            if (key.contains(filter.toLowerCase()) && !key.equalsIgnoreCase(filter)) {
                list.add(searchtext);
            }



        }
        Collections.sort(list, new Comparator<SearchText>() {
            @Override
            public int compare(SearchText searchText, SearchText searchText2) {
                // Negating the date comparison turns ascending order into newest-first.
                return -searchText.getDate().compareTo(searchText2.getDate());
            }
        });

        hAdapter.setSearchTexts(list);
        hAdapter.notifyDataSetChanged();
    }

    /**
     * Serializes the whole map, replacing the earlier file contents; a failure is only logged and
     * the in-memory history stays as it was.
     */
    private void saveHistorial() {
        FileOutputStream fos = null;

        try {
            fos = getActivity().openFileOutput("jalvetixSearchHistory.bin", Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(historial);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {

            LogBZ.getInstance().printStackTrace(e);
        } catch (IOException e) {

            LogBZ.getInstance().printStackTrace(e);
        }

    }

    /**
     * A missing file on first run, unreadable contents or any other exception is only logged and
     * yields an empty map, so the screen always starts with a usable history.
     */
    private HashMap<String, SearchText> loadHistorial() {
        FileInputStream fis = null;
        try {
            fis = getActivity().openFileInput("jalvetixSearchHistory.bin");
            ObjectInputStream in = new ObjectInputStream(fis);
            return (HashMap<String, SearchText>) in.readObject();

        } catch (FileNotFoundException e) {

            LogBZ.getInstance().printStackTrace(e);
        } catch (IOException e) {

            LogBZ.getInstance().printStackTrace(e);
        } catch (ClassNotFoundException e) {

            LogBZ.getInstance().printStackTrace(e);
        } catch (Exception e) {

            LogBZ.getInstance().printStackTrace(e);
        }
        return new HashMap<>();
    }


}
