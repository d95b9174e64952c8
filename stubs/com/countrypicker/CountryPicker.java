package com.countrypicker;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the country picker library (not served): a dialog listing countries by name. The
 * countries offered are those for which the app has a "country_code_&lt;iso&gt;" string, whose
 * value is the country's dial prefix without '+'; countries can be looked up by ISO code and by
 * dial prefix.
 */
public class CountryPicker extends DialogFragment {
    private static final String ARG_TITLE = "title";

    private List<Country> countries;
    private CountryPickerListener listener;

    public static CountryPicker newInstance(Context context, String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        picker.setArguments(args);
        picker.countries = loadCountries(context);
        return picker;
    }

    private static List<Country> loadCountries(Context context) {
        Resources res = context.getResources();
        List<Country> list = new ArrayList<>();
        for (String iso : Locale.getISOCountries()) {
            int id = res.getIdentifier("country_code_" + iso.toLowerCase(Locale.ENGLISH), "string", context.getPackageName());
            if (id != 0) {
                list.add(new Country(iso, new Locale("", iso).getDisplayCountry(), res.getString(id)));
            }
        }
        Collections.sort(list, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return list;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    /** The country with this ISO 3166 code (any case), or null when it is not offered. */
    public Country getCountryWithCode(String isoCode) {
        for (Country c : countries) {
            if (c.getCode().equalsIgnoreCase(isoCode)) {
                return c;
            }
        }
        return null;
    }

    /** The first country, by name, whose dial prefix is these digits, or null when none is. */
    public Country getCountryWithPrefix(String prefixDigits) {
        for (Country c : countries) {
            if (c.dialPrefix.equals(prefixDigits)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (countries == null) {
            countries = loadCountries(getActivity());
        }
        if (getDialog() != null) {
            getDialog().setTitle(getArguments() != null ? getArguments().getString(ARG_TITLE) : null);
        }
        List<String> names = new ArrayList<>();
        for (Country c : countries) {
            names.add(c.getName() + " (+" + c.dialPrefix + ")");
        }
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onSelectCountry(countries.get(position));
                }
            }
        });
        return list;
    }
}
