/*
 * Shows wall messages as list rows with the author's photo, name, location line, time, plan type
 * icon and either text or an image. Taps on those parts go to TravelInterface by list position.
 * Each row keeps its views in a ViewHolder stored as the tag; the clickable views get their
 * listeners once at inflation, and the current position is written into their tags on every bind.
 * The name and the options menu depend on whether a signed-in user is set and wrote the message.
 * Woopin, yup and new-user messages then get their text rebuilt as HTML and a label, as decided by
 * the hosting activity.
 */
package com.selralia.woootrip.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selralia.bases.utils.RoundedTransformation;
import com.selralia.woootrip.Constants;
import com.selralia.woootrip.R;
import com.selralia.woootrip.WoootelBaseActionBarActivity;
import com.selralia.woootrip.models.City;
import com.selralia.woootrip.models.User;
import com.selralia.woootrip.models.WallMessage;
import com.selralia.woootrip.views.ProcessBitmapForPicasso;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TravelAdapter extends BaseAdapter {

	/**
	 * Variables
	 */
	private Context				mContext;
	private List<WallMessage>	mMessageList		= new ArrayList<WallMessage>();
	private int					mPosition;
	private int					mWidth;
	private TravelInterface		mWallInterface;
	/**
	 * Signed-in user; null means no user, which hides the options menu on every row.
	 */
	private User				mMyUser;
	/**
	 * City the wall is viewed from, used to choose the location line; it may be null and is
	 * replaced by updateData.
	 */
	private City				mCurrentCity;

	/**
	 * Target width in pixels for message images; their height is two thirds of it.
	 */
	private int mDisplayWidth;

	/**
	 * **********************************************************************************
	 */
	/** CONSTRUCTOR **/
	/**
	 * **********************************************************************************
	 */
	public TravelAdapter(Context context, List<WallMessage> postList, TravelInterface wallInterface, User myUser, City myCurrentCity, int mDisplayWidth) {
		this.mContext = context;
		this.mMessageList = postList;
		this.mWallInterface = wallInterface;
		this.mMyUser = myUser;
		this.mCurrentCity = myCurrentCity;

		this.mDisplayWidth = mDisplayWidth;
	}

	/**
	 * **********************************************************************************
	 */
	/** METHODS OF BASE ADAPTER **/
	/**
	 * **********************************************************************************
	 */
	@Override
	public int getCount() {
		return mMessageList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// The instanceof test also sends views with a null or foreign tag down the inflation path.
		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) convertView.getTag();

		} else {

			LayoutInflater mInflater = LayoutInflater.from(mContext);
			holder = new ViewHolder();

			// Passing the parent with attachToRoot false lets the root's layout parameters apply
			// while the list view still adds the row itself.
			convertView = mInflater.inflate(R.layout.item_message_woowall, parent, false);

			holder.ivProfile = (ImageView) convertView.findViewById(R.id.iv_profile);
			holder.ivPlanType = (ImageView) convertView.findViewById(R.id.woowall_iv_plantype);
			holder.tvTime = (TextView) convertView.findViewById(R.id.woowall_tv_time);
			holder.tvLocation = (TextView) convertView.findViewById(R.id.woowall_tv_user_location);
			holder.tvMessage = (TextView) convertView.findViewById(R.id.woowall_tv_message);
			holder.ivMessageImage = (ImageView) convertView.findViewById(R.id.woowall_iv_image);
			holder.tvName = (TextView) convertView.findViewById(R.id.woowall_tv_user_name);
			holder.btnChat = (Button) convertView.findViewById(R.id.woowall_bt_send_private);
			holder.tvIsWooopin = (TextView) convertView.findViewById(R.id.woowall_tv_woopin);
			holder.spOptions = (ImageButton) convertView.findViewById(R.id.woowall_sp_options);

			// *** CREATE E SET THE ONCLICKLISTENERS OF THE ViewHOLDER
			// ===========================================================

			/* ADD the clickable listener for profile image */
			holder.ivProfile.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mWallInterface != null) {
						mWallInterface.onClickShowProfile((Integer) v.getTag());
					}
				}

			});

			/* Add the clickable listener for chat */
			holder.btnChat.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mWallInterface != null) {
						mWallInterface.onClickInitChat((Integer) v.getTag());
					}
				}
			});

			/* Add the clickable listener for full screen image */
			holder.ivMessageImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mWallInterface != null) {
						mWallInterface.onClickFullScreenImage((Integer) v.getTag());
					}
				}
			});

			/* Add the clickable listener for options */
			holder.spOptions.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The menu is built on each tap and anchored to the tapped button; its items
					// map to a share on one of two networks or to a delete.
					PopupMenu popup = new PopupMenu(mContext, v);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.wall_message, popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {

							switch (item.getItemId()) {
								case R.id.action_share_facebook:
									if (mWallInterface != null) {
										// The tag is read when the item is chosen, so it gives the
										// position of the row as last bound.
										mWallInterface.onClickShare((Integer) v.getTag(), Constants.WALL_SPINNER_SHARE_FACEBOOK);
									}
									break;
								case R.id.action_share_twitter:
									if (mWallInterface != null) {
										mWallInterface.onClickShare((Integer) v.getTag(), Constants.WALL_SPINNER_SHARE_TWITTER);
									}
									break;
								case R.id.action_delete:
									if (mWallInterface != null) {
										mWallInterface.onClickDelete((Integer) v.getTag());
									}
									break;
							}

							return false;
						}
					});

					popup.show();
				}
			});
			convertView.setTag(holder);
		}

		// These tags must be refreshed on every bind, because a recycled row still holds the
		// position of the item it last showed and the listeners read only the tag.
		holder.ivProfile.setTag(position);
		holder.btnChat.setTag(position);
		holder.ivMessageImage.setTag(position);
		holder.spOptions.setTag(position);

		// A null or empty photo URL loads the profile placeholder, so a recycled row never keeps
		// another author's photo.
		if ((mMessageList.get(position).user.getUserImageUrl() != null) && (mMessageList.get(position).user.getUserImageUrl().length() > 0)) {
			Picasso.with(mContext)
					.load(mMessageList.get(position).user.getUserImageUrl())
					.transform(new ProcessBitmapForPicasso())
					.into(holder.ivProfile);
		} else {
			Picasso.with(mContext)
					.load(R.drawable.img_profile_placeholder)
					.transform(new ProcessBitmapForPicasso())
					.into(holder.ivProfile);
		}

		if ((mMessageList.get(position).planType != null) && (mMessageList.get(position).planType.description != null)) {
			holder.ivPlanType.setVisibility(View.VISIBLE);
			holder.ivPlanType.setImageResource(mMessageList.get(position).planType.iconSmall);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift.
			holder.ivPlanType.setVisibility(View.INVISIBLE);
		}

		holder.tvTime.setText(mMessageList.get(position).getTimeAgo(mContext));

		// Location line priority: a host of the current city (gold, host icon), then a message
		// written from another city than the current one, then the author's country (also when
		// there is no current city).
		if (mMessageList.get(position).user.getCountryName() != null) {

			holder.tvLocation.setVisibility(View.VISIBLE);

			// Host status comes first and is shown in gold with the host icon; the other two cases
			// clear the icon and the color a recycled host row may still carry.
			if (mMessageList.get(position).user.isAnfitrion(mCurrentCity)) {
				holder.tvLocation.setText(mContext.getResources().getString(R.string.anfitrion));
				holder.tvLocation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_host, 0, 0, 0);
				holder.tvLocation.setTextColor(mContext.getResources().getColor(R.color.gold));
			} else if (mCurrentCity != null && mMessageList.get(position).writtenFromCity != null && !mMessageList.get(position).writtenFromCity.id.equals(mCurrentCity.id)) {
				// Reached only when both cities are present and their ids differ, so a message
				// written from the current city falls through to the country.
				holder.tvLocation.setText(mContext.getResources().getString(R.string.write_from) + " " + mMessageList.get(position).writtenFromCity.name);
				holder.tvLocation.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				holder.tvLocation.setTextColor(mContext.getResources().getColor(R.color.grey1));
			} else {
				holder.tvLocation.setText(mMessageList.get(position).user.getCountryName());
				holder.tvLocation.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				holder.tvLocation.setTextColor(mContext.getResources().getColor(R.color.grey1));
			}
		} else {
			holder.tvLocation.setVisibility(View.INVISIBLE);
		}

		// Text wins over an image: a message with both shows only the text, and with neither both
		// views are hidden.
		if ((mMessageList.get(position).message != null) && (mMessageList.get(position).message.length() > 0)) {
			holder.tvMessage.setVisibility(View.VISIBLE);
			holder.tvMessage.setText(mMessageList.get(position).message);
			holder.ivMessageImage.setVisibility(View.GONE);

		} else if (mMessageList.get(position).imageMessage != null && mMessageList.get(position).imageMessage.length() > 0) {
			holder.tvMessage.setVisibility(View.GONE);
			holder.ivMessageImage.setVisibility(View.VISIBLE);

			// Sized to the display width by two thirds of it with integer division (1080 gives
			// 720), cropped to fill, then passed through RoundedTransformation(40, 20).
			Picasso.with(mContext)
					.load(mMessageList.get(position).imageMessage)
					.resize(mDisplayWidth, mDisplayWidth * 2 / 3)
					.centerCrop()
					.placeholder(R.drawable.img_place_placeholder)
					.transform(new RoundedTransformation(40, 20))
					.into(holder.ivMessageImage);
		} else {
			holder.tvMessage.setVisibility(View.GONE);
			holder.ivMessageImage.setVisibility(View.GONE);
		}

		// check that the message is not written by the current user
		// ======================================================================

		if (mMyUser == null) {
			// Without a signed-in user no message can be the user's own, so the options menu is
			// hidden and the name follows the alias rule.
			holder.btnChat.setVisibility(View.GONE);
			holder.spOptions.setVisibility(View.GONE);

			// The alias is shown only when the author chose it and it is non-empty; otherwise the
			// name and last name are joined by a space.
			if (mMessageList.get(position).user.showAlias && mMessageList.get(position).user.alias != null && mMessageList.get(position).user.alias.length() > 0) {
				holder.tvName.setText(mMessageList.get(position).user.alias);
			} else {
				holder.tvName.setText(mMessageList.get(position).user.name + " " + mMessageList.get(position).user.lastname);
			}

		} else if (mMyUser.id.equals(mMessageList.get(position).user.id)) {
			holder.btnChat.setVisibility(View.GONE);
			holder.spOptions.setVisibility(View.VISIBLE);
			holder.tvName.setText(mContext.getResources().getString(R.string.you));

		} else {
			if (mMessageList.get(position).user.showAlias && mMessageList.get(position).user.alias != null && mMessageList.get(position).user.alias.length() > 0) {
				holder.tvName.setText(mMessageList.get(position).user.alias);
			} else {
				holder.tvName.setText(mMessageList.get(position).user.name + " " + mMessageList.get(position).user.lastname);
			}
			holder.spOptions.setVisibility(View.GONE);
			holder.btnChat.setVisibility(View.GONE);
		}

		// check for woopin message in order to format this message
		// ==============================================================
		if (((WoootelBaseActionBarActivity) mContext).isWoopin(mMessageList.get(position))) {

			// The tests above cast the context, so it must be a WoootelBaseActionBarActivity or
			// ClassCastException is thrown. They run in order, so a message matching more than one
			// gets only the first format.
			holder.btnChat.setBackgroundResource(R.drawable.bkg_states_bt_chat_woopin);

			try {
				XmlResourceParser parser = mContext.getResources().getXml(R.color.states_bt_chat);
				ColorStateList colorState = ColorStateList.createFromXml(mContext.getResources(), parser);
				holder.btnChat.setTextColor(colorState);
			} catch (Exception e) {

			}

			// The text is read back from the message view, which the text branch above filled from
			// the model, so this formatting has to stay after that step.
			String currentMessage = holder.tvMessage.getText().toString();
			String currentMessageFormatted = mContext.getResources().getString(R.string.woopin_wall_msg_subs);
			// stripPrefix drops as many leading characters as the marker has, here 12. The rest is
			// HTML-encoded before going inside bold tags, so characters such as < show as text.
			currentMessageFormatted = currentMessageFormatted + " " + "<b>" + TextUtils.htmlEncode(stripPrefix(currentMessage, "#*#WOOPIN#*#")) + "</b>";

			// The test runs on the raw text but the split runs on the formatted string, and
			// encoding leaves the separator intact because it has no HTML-special characters. Only
			// the first two pieces are used, so text after a second separator is dropped.
			if (currentMessage.contains("%*%")) {
				String secondMessage = "</b> " + mContext.getResources().getString(R.string.until);
				// The separator is matched literally, so "Beach%*%Friday" splits into "Beach" and
				// "Friday", and the end text is at index 1.
				String[] splitMessage = currentMessageFormatted.split(Pattern.quote("%*%"));
				// A separator at the very end yields one piece, because split drops trailing empty
				// strings, and the formatted text is then kept as built.
				if (splitMessage.length > 1) {
					String endMessage = secondMessage + " " + "<b>" + splitMessage[1] + "</b>";
					currentMessageFormatted = splitMessage[0] + endMessage;
				}
			}

			holder.tvMessage.setText(Html.fromHtml(currentMessageFormatted));

			holder.tvIsWooopin.setText(mContext.getResources().getText(R.string.woopin));
			holder.tvIsWooopin.setTextColor(mContext.getResources().getColor(R.color.green));
			holder.tvIsWooopin.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			holder.tvIsWooopin.setVisibility(View.VISIBLE);

			// check for yup message in order to format this message
			// ==============================================================
		} else if (((WoootelBaseActionBarActivity) mContext).isYup(mMessageList.get(position))) {
			holder.btnChat.setBackgroundResource(R.drawable.bkg_states_bt_chat_woopin);

			try {
				XmlResourceParser parser = mContext.getResources().getXml(R.color.states_bt_chat);
				ColorStateList colorState = ColorStateList.createFromXml(mContext.getResources(), parser);
				holder.btnChat.setTextColor(colorState);
			} catch (Exception e) {

			}

			String currentMessage = holder.tvMessage.getText().toString();

			String currentMessageFormatted = mContext.getResources().getString(R.string.yup_wall_msg_subs);
			// The yup text is split before encoding. Index 0 is the title and index 1 the count,
			// e.g. "Party%*%3" gives "Party" and 3.
			currentMessage = stripPrefix(currentMessage, "#*#YUUP#*#");
			// This marker is 10 characters long and is dropped before the split; a text shorter
			// than that yields an empty title.
			String secondMessage = "</b><br><br>" + mContext.getResources().getString(R.string.yup_wall_msg_number_sub);
			// split always returns at least one piece, so index 0 exists even for an empty string.
			String[] splitMessage = currentMessage.split(Pattern.quote("%*%"));

			// A missing count, or one that is not an integer, shows as 0.
			int numberYups = 0;
			if (splitMessage.length > 1) {
				try {
					numberYups = Integer.parseInt(splitMessage[1]);
				} catch (NumberFormatException e) {
					numberYups = 0;
				}
			}
			String endMessage = "";
			// Only exactly 1 takes the singular word; 0 and every other count take the plural, so
			// "Party%*%3" ends with 3 and the plural word.
			if (numberYups == 1) {
				endMessage = " " + "<b>" + numberYups + " " + mContext.getResources().getString(R.string.yup_wall) + "</b>";
			} else {
				endMessage = " " + "<b>" + numberYups + " " + mContext.getResources().getString(R.string.yups_wall) + "</b>";
			}
			// Only the title is HTML-encoded; the bold tags, line breaks and resource strings go
			// in as markup.
			currentMessageFormatted = currentMessageFormatted + " " + "<b>" + TextUtils.htmlEncode(splitMessage[0]) + secondMessage + endMessage;

			holder.tvMessage.setText(Html.fromHtml(currentMessageFormatted));

			holder.tvIsWooopin.setText(mContext.getResources().getText(R.string.yup));
			holder.tvIsWooopin.setTextColor(mContext.getResources().getColor(R.color.light_blue));
			holder.tvIsWooopin.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_yup_wall), null, null, null);
			// Puts 5 pixels between the yup icon and its label.
			holder.tvIsWooopin.setCompoundDrawablePadding(5);
			holder.tvIsWooopin.setVisibility(View.VISIBLE);

		} else if (((WoootelBaseActionBarActivity) mContext).isNewUser(mMessageList.get(position))) {

			holder.btnChat.setBackgroundResource(R.drawable.bkg_states_bt_chat_woopin);

			try {
				XmlResourceParser parser = mContext.getResources().getXml(R.color.states_bt_chat);
				ColorStateList colorState = ColorStateList.createFromXml(mContext.getResources(), parser);
				holder.btnChat.setTextColor(colorState);
			} catch (Exception e) {

			}

			String currentMessage = "";
			// New-user rows replace the message with fixed resource text, so the author's own text
			// is not shown.
			currentMessage = "<b>" + mContext.getResources().getString(R.string.new_user_wall_message) + "</b> " + mContext.getResources().getString(R.string.new_user_end_wall_message);

			holder.tvMessage.setText(Html.fromHtml(currentMessage));
			holder.tvIsWooopin.setVisibility(View.INVISIBLE);
			holder.tvIsWooopin.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else {
			// Plain messages hide the label and clear any yup icon a recycled row left on it.
			holder.tvIsWooopin.setVisibility(View.INVISIBLE);
			holder.tvIsWooopin.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}

		return convertView;
	}

	/**
	 * Removes the first prefix.length() characters without checking that the text starts with the
	 * prefix; a text shorter than the prefix gives an empty string, so substring never throws.
	 */
	private static String stripPrefix(String text, String prefix) {
		return text.length() >= prefix.length() ? text.substring(prefix.length()) : "";
	}

	private class ViewHolder {
		ImageView	ivProfile, ivPlanType, ivMessageImage;
		TextView	tvTime, tvMessage, tvName, tvLocation, tvIsWooopin;
		Button		btnChat;
		ImageButton	spOptions;
	}

	/**
	 * Replaces the list by reference together with the current city, then rebinds the visible
	 * rows, so the location lines follow the new city.
	 */
	public void updateData(List<WallMessage> messageList, City myCurrentCity) {
		this.mMessageList = messageList;
		this.mCurrentCity = myCurrentCity;
		notifyDataSetChanged();
	}

	/**
	 * **********************************************************************************
	 */
	/** INTERFACES **/
	/**
	 * **********************************************************************************
	 */
	public interface TravelInterface {
		void onClickShowProfile(int position);

		void onClickInitChat(int position);

		void onClickFullScreenImage(int position);

		void onClickDelete(int position);

		void onClickShare(int position, int network);
	}
}
