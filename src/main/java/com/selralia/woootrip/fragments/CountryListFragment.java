/*
 * Lists the countries passed in through the arguments bundle and reports each tap to an optional
 * callback. newInstance stores the Country.Data parcelable under "cityLst", and onCreateView reads
 * it back and binds its list to an ObjectListAdapter. The fragment remembers the tapped country,
 * so the adapter shades that row grey1 on the next redraw.
 */
package com.selralia.woootrip.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selralia.bases.adapters.ObjectListAdapter;
import com.selralia.woootrip.R;
import com.selralia.woootrip.models.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryListFragment extends FragmentBase {

	private ObjectListAdapter<Country> adapter;
	private ListView lv;
	private List<Country> list = new ArrayList<Country>();
	private FilterCityCallbacks callbacks;
	private Country filterCountrySelected;
	
	public interface FilterCityCallbacks {

		void countrySelected(Country country);

	}

	/**
	 * May stay null; taps then only move the highlight.
	 */
	public void setCallbacks(FilterCityCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public static CountryListFragment newInstance(Country.Data data) {

		CountryListFragment myFragment = new CountryListFragment();

		Bundle args = new Bundle();
		args.putParcelable("cityLst", data);
		myFragment.setArguments(args);

		return myFragment;
	}

	/**
	 * Valid only after onCreateView has created the adapter.
	 */
	public void updateCities() {
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_filter, container, false);

		Bundle args = getArguments();
		if (args != null) {
			Country.Data data = args.getParcelable("cityLst");
			// Replaces the list before the adapter is built, so the adapter and the click handler
			// both use this list.
			list = data.getList();
		}

		lv = (ListView) v.findViewById(R.id.filter_list);

		adapter = new ObjectListAdapter<Country>(getActivity(),
				R.layout.item_filter, list) {
			@Override
			protected void processView(View view, Country item, int position) {
				super.processView(view, item, position);
				// Compares ids ignoring case, so "es" and "ES" count as the same country.
				if(filterCountrySelected != null && filterCountrySelected.id.equalsIgnoreCase(item.id)){
					view.setBackgroundColor(getResources().getColor(R.color.grey1));
				}
				TextView tv = (TextView) view;
				tv.setText(item.name);
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_country, 0, 0, 0);
			}

		};

		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The callback runs before the highlight changes, so it sees the tapped country
				// before the list redraws.
				if(callbacks != null)
					callbacks.countrySelected(list.get(position));
				filterCountrySelected = list.get(position);
				adapter.notifyDataSetChanged();
			}
		});
		
		return v;
	}

}
