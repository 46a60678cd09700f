/*
 * Flattens groups and their item lists into one row sequence, where each group with items gives
 * one header row followed by its item rows. Groups with no items produce no rows, and the item
 * lists are matched to groups by index. Row views are built once per position and cached until
 * notifyDataSetChanged clears them.
 */
package com.selralia.bases.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selralia.woootrip.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupedObjectListAdapter<G, T> extends BaseAdapter{
	
	private Map<Integer, View> views = new HashMap<Integer, View>();
	private List<G> groupList;
	private List<List<T>> itemList;
	private int itemLayoutId;
	private int groupLayoutId;
	private LayoutInflater inflater;
	
	public GroupedObjectListAdapter(Context context, int groupLayout, int itemLayout,  List<G> groupLst, List<List<T>> itemLst){
		this.groupList = groupLst;
		this.itemList = itemLst;
		this.itemLayoutId = itemLayout;
		this.groupLayoutId = groupLayout;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// Example: groups A, B, C with items [x, y], [], [z] give 3 - 1 + 2 + 0 + 1 = 5 rows: A,
		// x, y, C, z.
		int count = groupList.size(); 
		for (List<T> group : itemList){
			
			if(group.size() == 0)
				count--;
			
			count = count + group.size();
		}
		
		return count;
	}

	/**
	 * Returns null for header rows. In the example, position 3 becomes 2 after the first header,
	 * which equals that group's size, so it is C's header and gives null. Position 4 becomes 3,
	 * drops to 1 after the first group, skips empty B, and becomes 0, giving z.
	 */
	public T getItem(int position) {
		if(position == 0)
			return null;
		
		for (List<T> lstGroup : itemList){
			if(lstGroup.size() != 0){
				position = position - 1;
				if(position < lstGroup.size())
					return lstGroup.get(position);
				else
					if(position == lstGroup.size())
						return null;
					else
						position = position - lstGroup.size();
			}
		}
		
		return null;
	}

	/**
	 * Returns null for item rows. In the example, position 3 drops to 1 after A, rises to 2 for
	 * empty B, and matches index 2, giving C; position 1 never matches, so it gives null.
	 */
	public G getGroup(int position) {
		for(int i = 0; i< groupList.size(); i++ ){
			if(itemList.get(i).size() == 0)
				position = position + 1;
			else{
				if(position == i)
					return groupList.get(i);
				else 
					position = position - itemList.get(i).size();
			}
		}
		return null;

	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (views.containsKey(position)) {
			view = views.get(position);
		} else {
			G group = getGroup(position);
			// A group that is an empty string gets the item_null layout rather than the group
			// layout.
			if(group instanceof String && String.valueOf(group).length() == 0){
				view =  inflater.inflate(R.layout.item_null, null);
				processGroupView(view, group, position);
			} else {
				if (group!= null) {
					view =  inflater.inflate(groupLayoutId, null);
					processGroupView(view, group, position);
				} else {
					view = inflater.inflate(itemLayoutId, null);
				}
			}
			
			T item = getItem(position);
			if(item != null)
				processItemView(view, item, position);
			
			// Caches by position and ignores convertView, so later calls for the same position
			// return this exact view.
			views.put(position, view);
		}
		return view;
	}
	
	@SuppressWarnings("unused")
	protected void processItemView(View view, T item, int index){

	}
	
	@SuppressWarnings("unused")
	protected void processGroupView(View view, G item, int index){

	}
	
	@Override
    public void notifyDataSetChanged() {
            views.clear();
            super.notifyDataSetChanged();
    }
}
