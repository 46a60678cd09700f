/*
 * Renders each wall message as a list row: the poster's avatar, plan icon, time, location, name,
 * and the message text or image, plus chat and options controls that depend on the viewer.
 * WoooWallAdapter keeps the message list, the viewer, the current city and the display width. For
 * every visible row, getView fills a recycled or newly inflated row held by ViewHolder. Clicks
 * report the row's position back through WallInterface. Rows the host activity marks as woopin,
 * yup or new-user get their message text rebuilt from markers embedded in the raw text, after the
 * plain text has been set.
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

/**
 * Backs a ListView from a list of WallMessage. The context given to it must be a
 * WoootelBaseActionBarActivity, because getView casts it to that type on every row to classify
 * messages.
 */
public class WoooWallAdapter extends BaseAdapter {

	/**
	 * The list is replaced by reference in the constructor and in updateData, so the caller's list
	 * is the one that is read.
	 */
	private List<WallMessage> mMessageList = new ArrayList<WallMessage>();
	private Context mContext;
	/**
	 * May be null; every click handler checks it first, so with no listener, clicks do nothing.
	 */
	private WallInterface mWallInterface;
	/**
	 * The viewer; null means anonymous, which hides both the chat button and the options button on
	 * every row.
	 */
	private User mMyUser;
	/**
	 * Compared with each poster and with the message's source city to choose the location label.
	 */
	private City mCurrentCity;
	private int mPosition;
	/**
	 * The image width, in pixels, used for picture messages; the height is derived from it.
	 */
	private int mDisplayWidth;
	private int mWidth;
	/**
	 * Callbacks take the adapter position read from the clicked view's tag at click time.
	 */
	public interface WallInterface {

		public void onClickInitChat(int position);

		public void onClickShare(int position, int shareType);

		public void onClickShowProfile(int position);

		public void onClickFullScreenImage(int position);

		public void onClickDelete(int position);
	}

	public WoooWallAdapter(Context context, List<WallMessage> postList,
			WallInterface wallInterface, User myUser, City currentCity,
			int displayWidth) {
		this.mContext = context;
		this.mMessageList = postList;
		this.mWallInterface = wallInterface;
		this.mMyUser = myUser;
		this.mCurrentCity = currentCity;
		this.mDisplayWidth = displayWidth;
	}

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
		// Every row reports id 0, whatever its position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Reuses the row only when its tag really is a ViewHolder; otherwise a new row is inflated
		// and its views are looked up once.
		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) convertView.getTag();

		} else {
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_message_woowall,
					parent, false);

			holder.ivProfile = (ImageView) convertView
					.findViewById(R.id.iv_profile);
			holder.ivPlanType = (ImageView) convertView
					.findViewById(R.id.woowall_iv_plantype);
			holder.tvTime = (TextView) convertView
					.findViewById(R.id.woowall_tv_time);
			holder.tvLocation = (TextView) convertView
					.findViewById(R.id.woowall_tv_user_location);
			holder.tvMessage = (TextView) convertView
					.findViewById(R.id.woowall_tv_message);
			holder.ivMessageImage = (ImageView) convertView
					.findViewById(R.id.woowall_iv_image);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.woowall_tv_user_name);
			holder.btnChat = (Button) convertView
					.findViewById(R.id.woowall_bt_send_private);
			holder.tvIsWooopin = (TextView) convertView
					.findViewById(R.id.woowall_tv_woopin);
			holder.spOptions = (ImageButton) convertView
					.findViewById(R.id.woowall_sp_options);

			// The listeners are attached once per inflated row and never rebuilt. They read the
			// position from the view tag, which is refreshed below on each bind, so a recycled row
			// reports its current position.
			holder.ivProfile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mWallInterface != null) {
						mWallInterface
								.onClickShowProfile((Integer) v.getTag());
					}
				}
			});

			holder.btnChat.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mWallInterface != null) {
						mWallInterface.onClickInitChat((Integer) v.getTag());
					}
				}
			});

			holder.ivMessageImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mWallInterface != null) {
						mWallInterface
								.onClickFullScreenImage((Integer) v.getTag());

					}
				}
			});

			// The options button opens a popup built on each click; the chosen item maps to
			// share-to-Facebook, share-to-Twitter or delete for this row.
			holder.spOptions.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					PopupMenu popup = new PopupMenu(mContext, v);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.wall_message, popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {

							// Menu ids not listed here do nothing. Returning false leaves the
							// event marked as not handled.
							switch (item.getItemId()) {
							case R.id.action_share_facebook:
								if (mWallInterface != null) {
									mWallInterface.onClickShare(
											(Integer) v.getTag(), Constants.WALL_SPINNER_SHARE_FACEBOOK);

								}
								break;
							case R.id.action_share_twitter:
								if (mWallInterface != null) {
									mWallInterface.onClickShare(
											(Integer) v.getTag(), Constants.WALL_SPINNER_SHARE_TWITTER);

								}
								break;
							case R.id.action_delete:
								if (mWallInterface != null) {
									mWallInterface.onClickDelete((Integer) v
											.getTag());

								}
								break;
							}
							return false;
						}
					});
					popup.show();

				}
			});

			// Storing the holder as the tag is what lets the instanceof check above reuse this row
			// later.
			convertView.setTag(holder);
		}

		// The tags must be set on every bind, not only on inflate, or recycled rows would report
		// the position they were first built for.
		holder.ivProfile.setTag(position);
		holder.btnChat.setTag(position);
		holder.ivMessageImage.setTag(position);
		holder.spOptions.setTag(position);

		// set image
		if (mMessageList.get(position).user.getUserImageUrl() != null
				&& mMessageList.get(position).user.getUserImageUrl()
						.length() > 0) {

			// A non-empty URL is loaded from the network; an empty or null URL falls back to the
			// bundled placeholder. Both pass through the same bitmap transform.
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

		// SET Plan Type
		if (mMessageList.get(position).planType != null
				&& mMessageList.get(position).planType.description != null) {
			// Shown only when both the plan type and its description are non-null; the icon comes
			// from the plan type's iconSmall.
			holder.ivPlanType.setVisibility(View.VISIBLE);
			holder.ivPlanType.setImageResource(mMessageList.get(position).planType.iconSmall);
		} else {
			// INVISIBLE rather than GONE, so the row keeps its layout space.
			holder.ivPlanType.setVisibility(View.INVISIBLE);
		}

		// TIME
		holder.tvTime
				.setText(mMessageList.get(position).getTimeAgo(mContext));

		// LOCATION
		if (mMessageList.get(position).user.getCountryName() != null) {
			holder.tvLocation.setVisibility(View.VISIBLE);
			// With a country known, there are three cases. A host of the current city gets a gold
			// label and icon. A message written from another city shows "written from" plus that
			// city's name. Anyone else shows their country. The icon and color are reset in each
			// case because the row may be recycled.
			if (mMessageList.get(position).user
					.isAnfitrion(mCurrentCity)) {
				// is Anfitrion
				holder.tvLocation.setText(mContext.getResources()
						.getString(R.string.anfitrion));
				holder.tvLocation.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_host, 0, 0, 0);
				holder.tvLocation.setTextColor(mContext.getResources()
						.getColor(R.color.gold));

			} else if (mMessageList.get(position).writtenFromCity != null
					&& !mMessageList.get(position).writtenFromCity.id
							.equals(mCurrentCity.id)) {
				// written from
				holder.tvLocation.setText(new StringBuilder(mContext
						.getResources().getString(R.string.write_from))
						.append(" ")
						.append(mMessageList.get(position).writtenFromCity.name)
						.toString());
				holder.tvLocation.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						0, 0);
				holder.tvLocation.setTextColor(mContext.getResources()
						.getColor(R.color.grey1));
			} else {

				// other User
				holder.tvLocation
						.setText(mMessageList.get(position).user
								.getCountryName());
				holder.tvLocation.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						0, 0);
				holder.tvLocation.setTextColor(mContext.getResources()
						.getColor(R.color.grey1));
			}
		} else {
			holder.tvLocation.setVisibility(View.INVISIBLE);
		}

		// The text takes priority over the image; the branch also sets the plain text that the
		// woopin and yup branches read back below.
		if (mMessageList.get(position).message != null
				&& mMessageList.get(position).message.length() > 0) {
			// message
			holder.tvMessage.setVisibility(View.VISIBLE);
			holder.tvMessage.setText(mMessageList.get(position).message);
			holder.ivMessageImage.setVisibility(View.GONE);

		} else if (mMessageList.get(position).imageMessage != null
				&& mMessageList.get(position).imageMessage.length() > 0) {
			// image
			holder.tvMessage.setVisibility(View.GONE);
			holder.ivMessageImage.setVisibility(View.VISIBLE);
			// The image is cropped to the display width at a 3:2 ratio. For example, a width of
			// 1080 gives 1080 by 720 (1080 * 2 / 3).
			Picasso.with(mContext)
					.load(mMessageList.get(position).imageMessage)
					.resize(
							mDisplayWidth,
							( mDisplayWidth * 2) / 3).centerCrop().
							placeholder(R.drawable.img_place_placeholder)
					.transform(new RoundedTransformation(40, 20))
					.into(holder.ivMessageImage);
					

		} else {
			// neither text nor image
			holder.tvMessage.setVisibility(View.VISIBLE);
			holder.tvMessage.setText("");
			holder.ivMessageImage.setVisibility(View.GONE);
		}

		// The viewer decides the controls. Anonymous viewers see neither button. The poster sees
		// only options and is named "you". Other viewers see only chat.
		if (mMyUser == null) {
			// Anonymous user
			holder.btnChat.setVisibility(View.GONE);
			holder.spOptions.setVisibility(View.GONE);


			// The alias is shown only when showAlias is set and the alias is non-empty; otherwise
			// the name is "name lastname".
			if (mMessageList.get(position).user.showAlias && mMessageList.get(position).user.alias !=null &&
					mMessageList.get(position).user.alias.length() > 0) {
				holder.tvName.setText( mMessageList.get(position).user.alias );
			} else {
				holder.tvName.setText(new StringBuilder(String.valueOf(
						mMessageList.get(position).user.name)).append(" ")
						.append(mMessageList.get(position).user.lastname)
						.toString());
			}
		
		} else if (mMyUser.id
				.equals(mMessageList.get(position).user.id)) {
			// You
			holder.btnChat.setVisibility(View.GONE);
			// Only the poster's own rows expose the options menu, and so the delete action.
			holder.spOptions.setVisibility(View.VISIBLE);

			holder.tvName.setText(mContext.getResources().getString(
					R.string.you));

		} else {
			// Other user

			if (mMessageList.get(position).user.showAlias && mMessageList.get(position).user.alias !=null &&
					mMessageList.get(position).user.alias.length() > 0) {
				holder.tvName.setText( mMessageList.get(position).user.alias );
			} else {
				holder.tvName.setText(new StringBuilder(String.valueOf(
						mMessageList.get(position).user.name)).append(" ")
						.append(mMessageList.get(position).user.lastname)
						.toString());
			}
			holder.spOptions.setVisibility(View.GONE);
			holder.btnChat.setVisibility(View.VISIBLE);

		}

		// The checks run in order (woopin, then yup, then new user), so a message matching several
		// gets only the first treatment.
		if (((WoootelBaseActionBarActivity) mContext)
				.isWoopin(mMessageList.get(position))

		) {
			holder.btnChat
					.setBackgroundResource(R.drawable.bkg_states_bt_chat_woopin);
			// If the color list fails to load, the exception is dropped and the button keeps its
			// current text color.
			try {
				XmlResourceParser xrp = mContext.getResources().getXml(
						R.color.states_bt_chat);
				ColorStateList csl = ColorStateList.createFromXml(
						mContext.getResources(), xrp);
				holder.btnChat.setTextColor(csl);
			} catch (Exception e) {
			}

			// This reads back the text set earlier in this same call, so the block must stay after
			// the text-or-image branch.
			String currentMessage = holder.tvMessage.getText().toString();
			String currentMessageFormatted = "";
			String endMessage = "";

			currentMessageFormatted += mContext.getResources().getString(
					R.string.woopin_wall_msg_subs);
			currentMessageFormatted += " <b>";
			currentMessageFormatted += TextUtils.htmlEncode(currentMessage
					.substring("#*#WOOPIN#*#".length()));
			currentMessageFormatted += "</b>";

			// Without the separator, the whole remainder stays as one bold part. The split runs on
			// the already formatted HTML, so piece 0 still carries the leading prefix string and
			// the opening bold tag.
			if (currentMessage.contains("%*%")) {
				String beforeMessage = "</b> ";
				beforeMessage += mContext.getResources().getString(
						R.string.until);
				// The separator is quoted, as String.split takes a regex. So "A%*%B" splits into
				// [A, B], and index 1 is the second value, B. At least two pieces are needed
				// before the "until" part is added.
				String[] splitMessage = currentMessageFormatted.split(Pattern.quote("%*%"));
				// For example, "#*#WOOPIN#*#Paris%*%Friday" loses its 12-character prefix and
				// becomes "Paris%*%Friday". After formatting, it splits into the prefix plus
				// "<b>Paris" and "Friday</b>". The second piece is then rejoined after the "until"
				// text inside bold tags.
				if (splitMessage.length > 1) {
					endMessage = beforeMessage;
					endMessage += " ";
					endMessage += "<b>";
					endMessage += splitMessage[1];
					endMessage += "</b>";

					currentMessageFormatted = splitMessage[0] + endMessage;
				}
			}

			holder.tvMessage.setText(Html.fromHtml(currentMessageFormatted));
			holder.tvIsWooopin.setText(mContext.getResources().getText(
					R.string.woopin));
			holder.tvIsWooopin.setTextColor(mContext.getResources()
					.getColor(R.color.green));
			holder.tvIsWooopin.setCompoundDrawablesWithIntrinsicBounds(null,
					null, null, null);

			holder.tvIsWooopin.setVisibility(View.VISIBLE);

		} else if (((WoootelBaseActionBarActivity) mContext)
				.isYup(mMessageList.get(position))) {
			holder.btnChat
					.setBackgroundResource(R.drawable.bkg_states_bt_chat_woopin);
			try {
				XmlResourceParser xrp = mContext.getResources().getXml(
						R.color.states_bt_chat);
				ColorStateList csl = ColorStateList.createFromXml(
						mContext.getResources(), xrp);
				holder.btnChat.setTextColor(csl);
			} catch (Exception e) {
			}

			String currentMessage = holder.tvMessage.getText().toString();
			String currentMessageFormatted = "";
			String middleMessage = "";
			String currentMessageWithoutPattern = "";
			String endMessage = "";

			// Drops the leading marker by its length, 10 characters, without checking that the
			// marker is actually there.
			currentMessageWithoutPattern = currentMessage
					.substring("#*#YUUP#*#".length());
			middleMessage += "</b><br><br>";
			middleMessage += mContext.getResources().getString(
					R.string.yup_wall_msg_number_sub);
			/**
			 * CHECK YUUPS AND SPLIT WITH %*%
			 */
			String[] splitMessage = currentMessageWithoutPattern.split(Pattern.quote("%*%"));
			// The count exists only when the separator is present; with one piece, endMessage
			// stays empty and only the place is shown.
			if (splitMessage.length > 1) {
				// Surrounding spaces are trimmed before parsing. A count of exactly 1 picks the
				// singular string; 0 and all other values pick the plural string.
				int numberYups = Integer.parseInt(splitMessage[1].trim());
				if (numberYups == 1) {

					endMessage += " ";
					endMessage += "<b>";
					endMessage += numberYups;
					endMessage += " ";
					endMessage += mContext.getResources().getString(
							R.string.yup_wall);
					endMessage += "</b>";
				} else {
					endMessage += " ";
					endMessage += "<b>";
					endMessage += numberYups;
					endMessage += " ";
					endMessage += mContext.getResources().getString(
							R.string.yups_wall);
					endMessage += "</b>";

				}
			}

			// For example, "#*#YUUP#*#Beach%*%3" splits into "Beach" and "3". The result is the
			// yup prefix, " <b>Beach", two line breaks, the number label, and " <b>3 " followed by
			// the plural word and "</b>".
			currentMessageFormatted = mContext.getResources().getString(
					R.string.yup_wall_msg_subs);
			currentMessageFormatted += " <b>";
			currentMessageFormatted += TextUtils.htmlEncode(splitMessage[0]);
			currentMessageFormatted += middleMessage + endMessage;

			holder.tvMessage.setText(Html.fromHtml(currentMessageFormatted));
			holder.tvIsWooopin.setText(mContext.getResources().getText(
					R.string.yup));
			holder.tvIsWooopin.setTextColor(mContext.getResources()
					.getColor(R.color.light_blue));
			holder.tvIsWooopin.setCompoundDrawablesWithIntrinsicBounds(mContext
					.getResources().getDrawable(R.drawable.ic_yup_wall), null,
					null, null);
			holder.tvIsWooopin.setCompoundDrawablePadding(5);

			holder.tvIsWooopin.setVisibility(View.VISIBLE);
		} else if (((WoootelBaseActionBarActivity) mContext)
				.isNewUser(mMessageList.get(position))) {
			// New-user rows replace the message entirely with two fixed strings, the first in
			// bold, and keep the badge hidden.
			holder.btnChat
					.setBackgroundResource(R.drawable.bkg_states_bt_chat_woopin);
			try {
				XmlResourceParser xrp = mContext.getResources().getXml(
						R.color.states_bt_chat);
				ColorStateList csl = ColorStateList.createFromXml(
						mContext.getResources(), xrp);
				holder.btnChat.setTextColor(csl);
			} catch (Exception e) {
			}

			// Built as HTML so that Html.fromHtml can apply the bold tags.
			String currentMessageFormatted = "";

			currentMessageFormatted = "<b>";
			currentMessageFormatted += mContext.getResources().getString(
					R.string.new_user_wall_message);
			currentMessageFormatted += "</b> ";
			currentMessageFormatted += mContext.getResources().getString(
					R.string.new_user_end_wall_message);

			holder.tvMessage.setText(Html.fromHtml(currentMessageFormatted));

			holder.tvIsWooopin.setVisibility(View.INVISIBLE);
			holder.tvIsWooopin.setCompoundDrawablesWithIntrinsicBounds(null,
					null, null, null);

		} else {
			// Ordinary rows hide the badge and clear its icon, since a recycled row may still show
			// a yup icon.
			holder.tvIsWooopin.setVisibility(View.INVISIBLE);
			holder.tvIsWooopin.setCompoundDrawablesWithIntrinsicBounds(null,
					null, null, null);

		}

		return convertView;
	}

	/**
	 * Swaps in a new list and city, then asks the list to re-run getView for the visible rows.
	 */
	public void updateData(List<WallMessage> messageList,
			City mCurrentCity) {
		this.mMessageList = messageList;
		this.mCurrentCity = mCurrentCity;
		notifyDataSetChanged();
	}

	/**
	 * Caches the row's child views so binding skips repeated findViewById lookups; one instance is
	 * stored as each row's tag.
	 */
	private class ViewHolder {

		ImageView ivProfile;
		ImageView ivPlanType;
		TextView tvTime;
		TextView tvMessage;
		ImageView ivMessageImage;
		TextView tvName;
		TextView tvLocation;
		Button btnChat;
		TextView tvIsWooopin;
		ImageButton spOptions;

	}
}
