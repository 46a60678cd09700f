/*
 * Lists the plan types passed in through the arguments bundle under "plantypeLst" and reports each
 * tap to an optional callback. After a tap, the chosen type is kept in filterPlanTypeSelected and
 * the adapter is refreshed, so its row is drawn with the grey1 background. Each row shows the
 * type's description with its small icon on the left.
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
import com.selralia.woootrip.models.PlanType;

import java.util.ArrayList;
import java.util.List;

public class PlanTypeListFragment extends FragmentBase {

	private ObjectListAdapter<PlanType> adapter;
	private ListView lv;
	private List<PlanType> list = new ArrayList<PlanType>();
	/**
	 * Public and also assignable through setCallbacks. When it is null, a tap only changes the
	 * highlight.
	 */
	public FilterPlanTypeCallbacks callbacks;
	private PlanType filterPlanTypeSelected;

	public interface FilterPlanTypeCallbacks {

		void planTypeSelected(PlanType plantype);

	}

	public void setCallbacks(FilterPlanTypeCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public static PlanTypeListFragment newInstance(PlanType.Data data) {

		PlanTypeListFragment myFragment = new PlanTypeListFragment();

		Bundle args = new Bundle();
		args.putParcelable("plantypeLst", data);
		myFragment.setArguments(args);

		return myFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_filter, container, false);

		Bundle args = getArguments();
		if (args != null) {
			PlanType.Data data = args.getParcelable("plantypeLst");
			// Replaces the default empty list before the adapter is created, so the adapter and
			// onItemClick index the same list.
			list = data.getList();
		}

		lv = (ListView) v.findViewById(R.id.filter_list);

		adapter = new ObjectListAdapter<PlanType>(getActivity(),
				R.layout.item_filter, list) {
			@Override
			protected void processView(View view, PlanType item, int position) {
				super.processView(view, item, position);
				// Compares ids with ==, unlike the case-insensitive string match used in
				// CountryListFragment.
				if(filterPlanTypeSelected != null && filterPlanTypeSelected.id == item.id){
					view.setBackgroundColor(getResources().getColor(R.color.grey1));
				}
				TextView tv = (TextView) view;
				tv.setText(item.description);
				// iconSmall is used as a drawable resource id for the left side; the zeros leave
				// the other sides empty.
				tv.setCompoundDrawablesWithIntrinsicBounds(item.iconSmall, 0, 0, 0);
			}

		};

		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The callback fires before the highlight and the redraw.
				if(callbacks != null)
					callbacks.planTypeSelected(list.get(position));
				filterPlanTypeSelected = list.get(position);
				adapter.notifyDataSetChanged();
			}
		});
		return v;
	}

}
