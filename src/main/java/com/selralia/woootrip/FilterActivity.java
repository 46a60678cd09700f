/*
 * Lets the user pick a country and a plan type as filters on two swipeable tabs, then returns both
 * picks to the caller. Tab clicks move the ViewPager and swipes select the matching tab. Countries
 * are fetched through ParseConnManager behind a loading dialog when none are held, and are sorted
 * by name when they arrive; plan types are built locally by PlanType.PlanTypeCreator. Incoming
 * extras "city" and "plantype" seed the picks, the list fragments update them through their
 * callbacks, and the OK action sends them back with RESULT_OK while the home button cancels.
 */
package com.selralia.woootrip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.fragments.CountryListFragment;
import com.selralia.woootrip.fragments.FragmentBase;
import com.selralia.woootrip.fragments.PlanTypeListFragment;
import com.selralia.woootrip.models.Country;
import com.selralia.woootrip.models.PlanType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilterActivity extends WoootelBaseActionBarActivity implements
		ParseConnManager.ParseCityCallbacks, PlanTypeListFragment.FilterPlanTypeCallbacks,
		CountryListFragment.FilterCityCallbacks {

	// Datos
	private Country.Data cityData = new Country.Data();
	/**
	 * Both lists are handed to the list fragments by TabAdapter.getItem;
	 * countryLstReceivedSuccessfully fills cityData after the country fragment may already exist.
	 */
	private PlanType.Data plantTypeData = new PlanType.Data();

	// Componentes
	private ViewPager mViewPager;
	/**
	 * Set by TabAdapter for page 0, whether the fragment is new or restored, so the country
	 * callback can ask it to refresh.
	 */
	private CountryListFragment countryLstFragment;

	// Modelo
	private ParseConnManager parseConnManager;
	private TabAdapter tabAdapter;
	private ProgressDialog pDialog;

	// Objetos seleccionados
	private Country countrySelected;
	/**
	 * The current picks; either stays null when no extra was passed and the user never chose one,
	 * and is then returned as null.
	 */
	private PlanType planTypeSelected;

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res;

		switch (item.getItemId()) {

		// The home button cancels without returning any picks.
		case android.R.id.home:

			setResult(RESULT_CANCELED);
			finish();

			res = false;
			break;

		// The OK action returns the current picks and finishes.
		case R.id.action_ok:

			sendFiltersToActivity();

			res = false;
			break;

		default:

			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.filter_activity_actions, menu);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Tracker t = ((MainApplication) getApplication()).getTracker();
		t.setScreenName(getString(R.string.FilterActivity));
		t.send(new HitBuilders.AppViewBuilder().build());

		initActionBar(false, true, true, true);

		setActionBarResources(R.drawable.bkg_actionbar, 0,
				R.drawable.bt_navbar_close);

		setActivityTitle(getResources().getString(R.string.filter_title));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);

		allowTabNavigation();

		mViewPager = (ViewPager) findViewById(R.id.filter_pager);
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					// Keeps the tab bar in step with swipes; onTabSelected below does the reverse.
					@Override
					public void onPageSelected(int position) {
						getSupportActionBar().setSelectedNavigationItem(
								position);
					}
				});

		ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			@Override
			public void onTabReselected(ActionBar.Tab tab,
					FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				mViewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab,
					FragmentTransaction ft) {
			}
		};

		// Tab order must match TabAdapter, tab 0 countries and tab 1 plan types, because positions
		// pass straight between tabs and pager.
		getSupportActionBar().addTab(
				getSupportActionBar()
						.newTab()
						.setText(
								getResources().getString(R.string.filter_country))
						.setTabListener(tabListener));

		getSupportActionBar().addTab(
				getSupportActionBar()
						.newTab()
						.setText(
								getResources().getString(
										R.string.filter_plantype))
						.setTabListener(tabListener));

		tabAdapter = new TabAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(tabAdapter);

		// The fetch runs only while no countries are held, and the manager is created only in this
		// branch.
		if (cityData == null || cityData.getList().size() == 0) {
			pDialog = ProgressDialog.show(this, "",
					getResources().getString(R.string.loading));

			parseConnManager = new ParseConnManager()
					.setParseCityCallbacks(this);

			parseConnManager.getCountries();
		}

		if (plantTypeData == null) {

			plantTypeData = new PlanType.Data();
		}

		// Plan types are built locally rather than fetched, and only while the list is empty, so
		// they are not added twice.
		if (plantTypeData.getList().size() == 0) {

			plantTypeData.addAll(PlanType.PlanTypeCreator().getList());
		}

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {

			// The same keys that sendFiltersToActivity writes, so a caller can pass back earlier
			// picks.
			countrySelected = (Country) bundle.getParcelable("city");
			planTypeSelected = (PlanType) bundle
					.getParcelable("plantype");
		}

	}

	@Override
	public void countryLstReceivedSuccessfully(List<Country> result) {

		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}

		if (cityData == null) {

			cityData = new Country.Data();
		}

		// Results are appended to whatever the list already holds, then sorted by name ignoring
		// case, so "alemania" comes before "Brasil".
		cityData.addAll(result);

		Collections.sort(cityData.getList(), new Comparator<Country>() {
			public int compare(final Country a, final Country b) {
				return a.name.compareToIgnoreCase(b.name);
			}
		});

		// Relies on TabAdapter.instantiateItem(0) having already assigned countryLstFragment.
		countryLstFragment.updateCities();

		// The default item position keeps existing pages in place, so the visible country list
		// depends on the updateCities call above.
		tabAdapter.notifyDataSetChanged();
	}

	@Override
	public void countryLstReceivedFailed() {

		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}

		// The country list stays as it was; nothing here retries the request.
		Toast.makeText(FilterActivity.this,
				getResources().getString(R.string.server_error),
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void countrySelected(Country country) {

		// Only stored; the pick leaves this screen when OK is pressed.
		countrySelected = country;
	}

	@Override
	public void planTypeSelected(PlanType planType) {

		planTypeSelected = planType;
	}

	private void sendFiltersToActivity() {

		Intent intent = new Intent();
		// The casts pick the Parcelable overload of putExtra; a pick never made is sent as null.
		intent.putExtra("city", (Parcelable) countrySelected);

		intent.putExtra("plantype", (Parcelable) planTypeSelected);

		setResult(RESULT_OK, intent);

		finish();
	}

	/**
	 * Adapter para configurar cada tab de la activity.
	 * 
	 */
	public class TabAdapter extends FragmentStatePagerAdapter {

		/**
		 * Constructor de la clase.
		 * 
		 * @param fm
		 *            Un objeto FragmentManager.
		 */
		public TabAdapter(FragmentManager fm) {

			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// Position 0 builds the country list and records it in countryLstFragment; any other
			// position builds the plan type list. With getCount returning 2, only positions 0 and
			// 1 occur.
			FragmentBase fragmentBase;

			switch (position) {

			case 0:

				countryLstFragment = CountryListFragment
						.newInstance(cityData);

				countryLstFragment.setCallbacks(FilterActivity.this);
				fragmentBase = countryLstFragment;

				break;

			default:

				PlanTypeListFragment plantypeLstFragment = PlanTypeListFragment
						.newInstance(plantTypeData);

				plantypeLstFragment.setCallbacks(FilterActivity.this);

				fragmentBase = plantypeLstFragment;
			}

			return fragmentBase;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// A pager restored after a rotation hands back its saved fragments without calling
			// getItem, so the field and the callbacks are set here for them too.
			Object fragment = super.instantiateItem(container, position);

			// Any fragment that is not the country list is taken to be the plan type list, which
			// holds while the adapter has only these two pages.
			if (fragment instanceof CountryListFragment) {
				countryLstFragment = (CountryListFragment) fragment;
				countryLstFragment.setCallbacks(FilterActivity.this);
			} else {
				((PlanTypeListFragment) fragment).setCallbacks(FilterActivity.this);
			}

			return fragment;
		}

		@Override
		public int getCount() {

			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			String tabTitle;

			// Titles follow the same order as the tabs added in onCreate.
			switch (position) {

			case 0:

				tabTitle = getResources().getString(R.string.filter_country);
				break;

			default:

				tabTitle = getResources().getString(R.string.filter_plantype);
				break;

			}

			return tabTitle;
		}
	}

}
