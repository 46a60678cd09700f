/*
 * Shows each Travel of a list as a passport row with a cropped photo, a status stamp, the place
 * name and a dd/MM date range. getView reuses rows through a ViewHolder kept in the row's tag. On
 * every bind it writes the current position into the photo's tag, so the single click listener set
 * at inflation reports the right item to PassportInterface. The stamp compares the current time
 * with the travel's start and end, giving past, upcoming and in-progress trips each their own
 * image. updateData swaps the list and asks the list view to rebind.
 */
package com.selralia.woootrip.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selralia.woootrip.R;
import com.selralia.woootrip.models.Travel;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

public class PassportAdapter extends BaseAdapter {

	/**
	 * Variables
	 */
	private final LayoutInflater	layoutInflater;
	private Context					mContext;
	private List<Travel>			travels;
	private PassportInterface		mPassportInterface;
	/**
	 * Target width in pixels for the photo; the photo's height is two thirds of it.
	 */
	private int						mDisplayWidth;

	/**
	 * **********************************************************************************
	 */
	/** CONSTRUCTOR **/
	/**
	 * **********************************************************************************
	 */
	public PassportAdapter(Context c, List<Travel> travels, PassportInterface passportInterface, int displayWidth) {
		this.mContext = c;
		this.travels = travels;
		this.mPassportInterface = passportInterface;
		layoutInflater = LayoutInflater.from(c);
		this.mDisplayWidth = displayWidth;
	}

	/** ************************************************************************************* */
	/** METHODS OF BASE ADAPTER */
	/** ************************************************************************************* */
	@Override
	public int getCount() {
		return travels.size();
	}

	@Override
	public Object getItem(int position) {
		return travels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids only stay tied to a travel while the list order
		// is unchanged.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = new ViewHolder();

		// The instanceof test also rejects a reused view whose tag is null or of another type, and
		// such a view gets a fresh layout.
		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) convertView.getTag();

		} else {
			convertView = layoutInflater.inflate(R.layout.item_passport, null);
			holder.photoTravel = (ImageView) convertView.findViewById(R.id.item_passport_iv);
			holder.stampTravel = (ImageView) convertView.findViewById(R.id.item_passport_iv_stamp);
			holder.place = (TextView) convertView.findViewById(R.id.item_passport_tv_place);
			holder.date = (TextView) convertView.findViewById(R.id.item_passport_tv_date);

			holder.photoTravel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read from the tag so recycled views report the current item
					mPassportInterface.onClickTravel((Integer) v.getTag());
				}
			});
			convertView.setTag(holder);
		}

		holder.photoTravel.setTag(position);

		// Formatting the date
		Travel travel = travels.get(position);
		String dateStart = (String) DateFormat.format("dd/MM", travel.getCalIn());
		String dateEnd = (String) DateFormat.format("dd/MM", travel.getCalOut());

		String urlImage = travel.getImageUrl();

		// A null or empty URL loads the placeholder itself, so a recycled row never keeps the
		// previous travel's photo.
		if (urlImage != null && urlImage.length() > 0) {

			// Resized to the display width by two thirds of it in integer arithmetic: a width of
			// 1080 gives 1080 by 720 and 1000 gives 1000 by 666. centerCrop then fills that box.
			Picasso.with(mContext)
					.load(urlImage)
					.resize(mDisplayWidth, mDisplayWidth * 2 / 3)
					.centerCrop()
					.placeholder(R.drawable.img_place_placeholder)
					.into(holder.photoTravel);

		} else {
			Picasso.with(mContext)
					.load(R.drawable.img_place_placeholder)
					.into(holder.photoTravel);
		}

		// A null name clears the text left by a recycled row.
		holder.place.setText(travel.getTravelName());
		if (dateStart != null && dateEnd != null) {
			holder.date.setText(dateStart + " to " + dateEnd);
		}

		Date now = new Date();

		// Both tests are strict: at the exact end instant the trip is not yet past, and at the
		// exact start it is not upcoming, so either case falls to the in-progress stamp.
		if (now.after(travel.calOut)) {
			Picasso.with(mContext)
					.load(R.drawable.img_verified)
					.into(holder.stampTravel);

		} else if (now.before(travel.calIn)) {
			Picasso.with(mContext)
					.load(R.drawable.img_next_travel)
					.into(holder.stampTravel);

		} else {
			Picasso.with(mContext)
					.load(R.drawable.img_traveling)
					.into(holder.stampTravel);
		}

		return convertView;
	}

	private static class ViewHolder {
		ImageView	photoTravel;
		ImageView	stampTravel;
		TextView	place, date;
	}

	/**
	 * The new list is kept by reference, and notifyDataSetChanged makes the list view call
	 * getCount and getView again.
	 */
	public void updateData(List<Travel> travels) {
		this.travels = travels;
		notifyDataSetChanged();
	}

	/**
	 * **********************************************************************************
	 */
	/** INTERFACES */
	/**
	 * **********************************************************************************
	 */
	public interface PassportInterface {
		void onClickTravel(int position);
	}
}
