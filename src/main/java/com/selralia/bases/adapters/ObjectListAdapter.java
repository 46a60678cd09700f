/*
 * Adapter over one list that inflates a new row view from layoutId on each getView call and passes
 * it through the beforeItemView and processView hooks, which subclasses override. Each view is
 * kept by index until notifyDataSetChanged clears the cache.
 */
package com.selralia.bases.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectListAdapter<T> extends BaseAdapter {
	
	private Map<Integer, View> views = new HashMap<Integer, View>();
	private List<T> list;
	private int layoutId;
	private LayoutInflater inflater;

	public int getLayoutId() {
		return layoutId;
	}

	/**
	 * Copies the array into a new list, so later changes to the array do not reach the adapter.
	 */
	public ObjectListAdapter(Activity activity, int layoutId, T[] array) {
		List<T> lst = new ArrayList<T>();
		
		for (int i = 0; i < array.length; i++) {
			lst.add(array[i]);
		}
		this.list = lst;
		this.layoutId = layoutId;
		this.inflater = activity.getLayoutInflater();
	}
	
	/**
	 * Keeps the caller's list itself, so getList returns that same list and changes to it show up
	 * after notifyDataSetChanged.
	 */
	public ObjectListAdapter(Context context, int layoutId, List<T> lst) {
		this.list = lst;
		this.layoutId = layoutId;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Leaves layoutId at zero, so setLayoutId has to be called before any row is built.
	 */
	public ObjectListAdapter(Context context, List<T> lst) {
		this.list = lst;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCount() {
		return list.size();
	}
	
	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}
	
	public T getItem(int position) {
		return list.get(position);
	}
	
	public List<T> getList() {
		return list;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int index, View convertView, ViewGroup parent) {
		// A stored view for this index is only invalidated; a new view is still inflated below and
		// replaces it in the map.
		if(views.containsKey(index)) {
			View v = views.get(index);
			v.invalidate();
		}
		
		View view = null;

		T item = getItem(index);
		// beforeItemView runs before inflation and processView after it, each once per getView
		// call.
		beforeItemView(item);
		view =  inflater.inflate(layoutId, null);
		processView(view, item, index);
		views.put(index, view);

		return view;
	}
	
	public void sortByFilter(String filter){
		
	}
	
	public void sortByQuality(int order){
		
	}
	
	@SuppressWarnings("unused")
	protected void processView(View view, T item, int index){

	}
	
	@SuppressWarnings("unused")
	protected void beforeItemView(T item){
		
	}
	
	@Override
    public void notifyDataSetChanged() {
		views.clear();
		super.notifyDataSetChanged();
    }
	
}
