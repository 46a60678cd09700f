/*
 * Checks the rules behind the map's pins without a server: a place's category taken from its first
 * type, and the drawable the marker chooser gives a single place, a traveller or a cluster. places
 * parses hand-written JSON and takes it in the way the map does. pin runs a chooser through a real
 * Clusterkraf over points stacked at one spot and captures the icon it sets. Icons are compared as
 * the strings of their BitmapDescriptors.
 */
package com.selralia.woootrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.selralia.woootrip.conn.parse.models.Places;
import com.selralia.woootrip.views.ClusterMarkerOptionsChooser;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.MarkerOptionsChooser;
import com.twotoasters.clusterkraf.Options;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/** The rules the map's pins rest on: a place's category and the pin chosen for a point. */
public class MapRulesTest extends AppTest {

	private static ClusterMarkerOptionsChooser placesChooser() {
		// The chooser is built from AroundMapActivity's own list of place pin resources, the same
		// list the map uses.
		return new ClusterMarkerOptionsChooser(RuntimeEnvironment.getApplication(), AroundMapActivity.createPlaceResourceLst(),
				R.drawable.ic_pin_empty_places, false);
	}

	/** Places as the replacement answers them, taken in as the map takes them (category from the first type). */
	private static Places places(String... typeLists) {
		StringBuilder json = new StringBuilder();
		for (String types : typeLists) {
			// Gson parses leniently, so the unquoted keys and single quotes are accepted; every
			// place shares name, id and location, and only types differ, with the text "null"
			// giving a null list.
			json.append(json.length() == 0 ? "" : ",").append("{name:'p',place_id:'x',geometry:{location:{lat:1,lng:2}},types:").append(types).append("}");
		}
		Places parsed = new Gson().fromJson("{results:[" + json + "]}", Places.class);
		Places data = new Places();
		// addAllWithFirstType is the map's own intake, which sets each place's category from its
		// first type.
		data.addAllWithFirstType(parsed.results);
		return data;
	}

	/** The icon the chooser gives the one marker made for these points, all at one spot. */
	private static String pin(final MarkerOptionsChooser chooser, Object... tags) {
		ArrayList<InputPoint> points = new ArrayList<InputPoint>();
		// All points share one LatLng so exactly one marker results: one point gives a
		// single-place marker, several give a cluster.
		for (Object tag : tags) points.add(new InputPoint(new LatLng(10, 10), tag));
		final String[] icon = new String[1];
		Options options = new Options();
		options.setMarkerOptionsChooser(new MarkerOptionsChooser() {
			@Override
			public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {
				chooser.choose(markerOptions, clusterPoint);
				// The wrapper calls the real chooser, then records the icon it set on the marker
				// options.
				icon[0] = String.valueOf(markerOptions.getIcon());
			}
		});
		// The icon is read straight after the Clusterkraf is built, with no looper run in between.
		new Clusterkraf(new SupportMapFragment().getMap(), options, points);
		return icon[0];
	}

	private static String res(int drawable) {
		return BitmapDescriptorFactory.fromResource(drawable).toString();
	}

	@Test
	public void aPlaceTakesThePinOfItsFirstTypesCategory() {
		Places data = places("['cafe','food']", "['restaurant','bar']", "['park']", "['museum','art_gallery']",
				"['night_club','bar']", "['lodging']", "[]", "null", "['food']", "['amusement_park']");
		int[] pins = { R.drawable.ic_pin_drink_default, R.drawable.ic_pin_eat_default, R.drawable.ic_pin_fun_default,
				R.drawable.ic_pin_monument_default, R.drawable.ic_pin_nightlife_default, R.drawable.ic_pin_place_default,
				R.drawable.ic_pin_place_default, R.drawable.ic_pin_place_default, R.drawable.ic_pin_eat_default,
				R.drawable.ic_pin_nightlife_default };
		ClusterMarkerOptionsChooser chooser = placesChooser();
		assertEquals("cafe", data.results.get(0).category);
		assertEquals("", data.results.get(7).category);
		for (int i = 0; i < pins.length; i++) {
			// A place taken in this way has yups -1 until counts are loaded.
			assertEquals(-1, data.results.get(i).yups);
			assertEquals("place " + i, res(pins[i]), pin(chooser, data.results.get(i)));
		}
	}

	@Test
	public void clustersAndTravellersTakeTheirOwnPins() {
		Places data = places("['bar']", "['bar']");
		String cluster = pin(placesChooser(), data.results.get(0), data.results.get(1));
		// A cluster's icon is a generated bitmap rather than a resource, which its descriptor
		// string shows by containing "bitmap".
		assertTrue(cluster, cluster.contains("bitmap"));

		ClusterMarkerOptionsChooser woopies = new ClusterMarkerOptionsChooser(RuntimeEnvironment.getApplication(),
				Collections.singletonList(R.drawable.ic_pin_woopie_default), R.drawable.ic_pin_empty, false);
		assertEquals(res(R.drawable.ic_pin_woopie_default), pin(woopies, new AroundMapActivity.AroundWoopie()));
	}
}
