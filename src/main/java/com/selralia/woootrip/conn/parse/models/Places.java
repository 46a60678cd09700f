/*
 * Holds one page of place search results as public fields plus a next-page token, with each result
 * a nested non-static Place carrying its geometry, photos, opening hours and types. Callers give
 * every Place a category string, either its first type or a value they pass in, and the is...Place
 * methods test that category against the category lists in Constants.MAP. The add and merge
 * methods all append to the single results list.
 */
package com.selralia.woootrip.conn.parse.models;

import com.selralia.woootrip.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Places implements Serializable{
	private static final long serialVersionUID = 703377687698677356L;

	public List<Place> results;
	
	public String next_page_token;
	
	public class Place implements Serializable{
		private static final long serialVersionUID = -5518133011341947962L;
		
		public Geometry geometry;
		public String name;
		public List<Photo> photos;
		public String icon;
		public String place_id;
		public String vicinity;
		public String[] types;
		
		public String category;
		
		/**
		 * Starts at -1, and the addAllWith methods set it back to -1 for every place they merge.
		 */
		public int yups = -1;
		
		public OpeningHours opening_hours;
		
		public Place() {
			yups = -1;
		}
		
		@Override
		public String toString() {
			return name + " - " + place_id + " - " + vicinity;
		}

		/**
		 * Compares category, ignoring case, with each entry of the fun list and stops at the first
		 * match. The category must already be set, as the addAllWith methods do. A null category
		 * throws NullPointerException as soon as the list has an entry.
		 */
		public boolean isFunPlace() {
			boolean result = false;
			for (String s : Constants.MAP.MAP_CATEGORY_PLACES_FUN) {
				if(category.equalsIgnoreCase(s)){
					result = true;
					break;
				}
			}
			return result;
		}
		
		/**
		 * Uses the same loop as isFunPlace, run against the eat list. The drink, interest and
		 * night-life checks below follow this pattern too.
		 */
		public boolean isEatPlace() {
			boolean result = false;
			for (String s : Constants.MAP.MAP_CATEGORY_PLACES_EAT) {
				if(category.equalsIgnoreCase(s)){
					result = true;
					break;
				}
			}
			return result;
		}
		
		public boolean isDrinkPlace() {
			boolean result = false;
			for (String s : Constants.MAP.MAP_CATEGORY_PLACES_DRINK) {
				if(category.equalsIgnoreCase(s)){
					result = true;
					break;
				}
			}
			return result;
		}
		
		public boolean isInterestPlace() {
			boolean result = false;
			for (String s : Constants.MAP.MAP_CATEGORY_PLACES_INTEREST) {
				if(category.equalsIgnoreCase(s)){
					result = true;
					break;
				}
			}
			return result;
		}
		
		public boolean isNightLifePlace() {
			boolean result = false;
			for (String s : Constants.MAP.MAP_CATEGORY_PLACES_NIGHT_LIFE) {
				if(category.equalsIgnoreCase(s)){
					result = true;
					break;
				}
			}
			return result;
		}
		
	}

	public class Photo implements Serializable{
		private static final long serialVersionUID = -5698289605674319400L;
		
		public String photo_reference;
	}
	
	public class OpeningHours implements Serializable{
		private static final long serialVersionUID = -4311337193103495665L;
		
		public boolean open_now;
	}
	
	public class Geometry implements Serializable{
		private static final long serialVersionUID = -2518310547113875699L;
		public Plocation location;
	}
	
	public class Plocation implements Serializable{
		private static final long serialVersionUID = 2882906563705492017L;
		
		public double lat;
		public double lng;
	}

	/**
	 * Needs results to be non-null already, unlike the addAllWith methods, which create the list
	 * when it is missing.
	 */
	public void add(Place pl) {
		results.add(pl);
	}
	
	public void setCategoryToPlaces(String s){
		for (Place p : results) {
			p.category = s;
		}
	}

	/**
	 * The parameter hides the field, so this.results is the target. Each place's category becomes
	 * its first type, or "" when types is null or empty. For example, types {cafe, food} gives
	 * category cafe.
	 */
	public void addAllWithFirstType(List<Place> results) {
		if(this.results == null)
			this.results = new ArrayList<Places.Place>();
		for (Place p : results) {
			p.category = p.types != null && p.types.length > 0 ? p.types[0] : "";
			p.yups = -1;
			this.results.add(p);
		}
	}
	
	public void addAllWithCategory(List<Place> results, String category) {
		if(this.results == null)
			this.results = new ArrayList<Places.Place>();
		for (Place p : results) {
			p.category = category;
			p.yups = -1;
			this.results.add(p);
		}
	}
		

	/**
	 * Sets no category and does not create the list, so results must already exist.
	 */
	public void addAll(List<Place> list) {
		this.results.addAll(list);
	}
	
}
