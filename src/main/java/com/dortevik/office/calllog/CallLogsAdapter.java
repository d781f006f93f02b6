/*
 * Builds the rows of a call history list. updateCallLogs turns CallLog records into GroupedItem
 * rows by merging neighbouring calls to the same number on one day, and getView then binds each
 * row. A row's name comes from an account extension or, failing that, a device contact. Its time,
 * date header, phone type, up to three call-state icons and contact photo come from the group's
 * first log. Tapping a row opens or closes its action panel, whose state is kept in the
 * GroupedItem so recycled views show it correctly, and the panel's buttons report back through
 * CallLogActionListener.
 */
package com.dortevik.office.calllog;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevik.office.R;
import com.dortevik.office.api.ExtensionHelper;
import com.dortevik.office.contacts.ContactUtils;
import com.dortevik.office.models.Contact;
import com.dortevik.office.models.calllog.CallLog;
import com.dortevik.office.ui.CircleTransform;
import com.dortevik.office.utilities.DateUtils;
import com.dortevik.office.utilities.OomaLog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Call logs array adapter. Used to fill list of calls.
 */
public class CallLogsAdapter extends BaseAdapter {

    /**
     * One transform, shared by every row and every adapter instance, crops contact photos to a
     * circle, so no new transform is built per bind.
     */
    private static final CircleTransform CIRCLE_TRANSFORM = new CircleTransform();
    private final Context mContext;
    /**
     * Maps the CallLog type strings to their arrow drawables; fillCallStates skips, with a
     * warning, any type that is not one of these three keys.
     */
    private final Map<String, Integer> mCallStateIcons;

    /**
     * Replaced as a whole by updateCallLogs. getCount, getView and fillCallLogDateTitle all read
     * it by position, so positions refer to grouped rows, not to raw logs.
     */
    private List<GroupedItem> mCallLogs;
    private CallLogActionListener mListener;

    public CallLogsAdapter(Context context, CallLogActionListener listener) {
        mContext = context;
        mCallLogs = new ArrayList<GroupedItem>();
        mListener = listener;

        mCallStateIcons = new HashMap<String, Integer>();
        mCallStateIcons.put("outgoing", R.drawable.calllog_out);
        mCallStateIcons.put("incoming", R.drawable.calllog_in);
        mCallStateIcons.put("missed", R.drawable.calllog_missed);
    }

    class ViewHolder {
        TextView logDateTitle;
        TextView logName;
        TextView logPhoneType;
        TextView logTime;
        ImageView logImage;
        ViewGroup logIconsHolder;
        ViewGroup logActionItemsHolder;
        TextView logActionDetails;
        TextView logActionCallBack;
    }

    /**
     * Only swaps in the regrouped list and calls no notifyDataSetChanged, so the list redraws when
     * its owner asks it to. Open action panels close, because new GroupedItem objects start with
     * isActionShowing false.
     */
    public synchronized void updateCallLogs(List<CallLog> callLogs) {
        mCallLogs = convertLogsToItems(callLogs);
    }

    @Override
    public int getCount() {
        return mCallLogs.size();
    }

    @Override
    public Object getItem(int position) {
        return mCallLogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder holder;
        // A fresh row is inflated and its child views are looked up once; the ViewHolder stored as
        // the tag lets recycled rows skip findViewById.
        if (rowView == null) {
            rowView = LayoutInflater.from(mContext).inflate(R.layout.call_log_item, null);

            holder = new ViewHolder();
            holder.logDateTitle = (TextView) rowView.findViewById(R.id.call_log_item_date_title);
            holder.logName = (TextView) rowView.findViewById(R.id.call_log_item_name);
            holder.logTime = (TextView) rowView.findViewById(R.id.call_log_item_time);
            holder.logPhoneType = (TextView) rowView.findViewById
                    (R.id.call_log_item_phone_type);
            holder.logImage = (ImageView) rowView.findViewById(R.id.call_log_item_image);
            holder.logIconsHolder =
                    (ViewGroup) rowView.findViewById(R.id.call_log_item_icons_holder);
            holder.logActionItemsHolder =
                    (ViewGroup) rowView.findViewById(R.id.call_log_item_actions_layout);
            holder.logActionCallBack =
                    (TextView) rowView.findViewById(R.id.call_log_item_action_call_back);
            holder.logActionDetails =
                    (TextView) rowView.findViewById(R.id.call_log_item_action_details);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        final GroupedItem currentItem = mCallLogs.get(position);

        // Restores the panel state from the item, because a recycled view may still show the panel
        // of the row that used it before.
        holder.logActionItemsHolder.setVisibility(currentItem.isActionShowing() ?
                View.VISIBLE : View.GONE);

        String visibleName = currentItem.getGroupName();
        // A name with no contact photo URI and no office type is taken to be a raw number, or the
        // caller name for restricted calls, and goes through ContactUtils.formatNumberToShow.
        // Contact and extension names are shown as stored.
        if (currentItem.getLookupUri() == null &&
                !currentItem.getGroupPhoneType().equals(
                        mContext.getString(R.string.contact_office_type))) {
            visibleName = ContactUtils.formatNumberToShow(visibleName);
        }
        holder.logName.setText(visibleName);
        String timeToDisplay = getTimeToDisplay(currentItem.getLatestCallLog().getStartTime());
        holder.logTime.setText(timeToDisplay);

        fillCallLogDateTitle(currentItem, holder.logDateTitle, position);
        fillPhoneType(currentItem, holder.logPhoneType);
        fillCallStates(currentItem, holder.logIconsHolder);

        // Picasso loads the photo by lookup URI, crops it round and puts it into the row's image,
        // showing the small userpic placeholder until an image arrives.
        Picasso.with(mContext).load(currentItem.getLookupUri())
                .placeholder(R.drawable.userpic_small)
                .transform(CIRCLE_TRANSFORM)
                .into(holder.logImage);

        String remoteNumber = currentItem.getLatestCallLog().getRemoteNumber();
        // Restricted callers have no number to dial back, so the call-back action is hidden. The
        // else branch must show it again, because the view may be recycled from a restricted row.
        if ("Restricted".equals(remoteNumber)) {
            holder.logActionCallBack.setVisibility(View.GONE);
        } else {
            holder.logActionCallBack.setVisibility(View.VISIBLE);
            // Listeners are set on every bind, not once at inflation, so each one captures this
            // position's item and not the item the recycled view was first made for.
            holder.logActionCallBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onCallBackClicked(currentItem.getLatestCallLog().getRemoteNumber());
                }
            });
        }

        holder.logActionDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDetailsClicked(currentItem);
            }
        });

        // Changes the panel both on screen and in the item, so scrolling away and back keeps the
        // state.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isActionShowing = currentItem.isActionShowing();
                int visibility = isActionShowing ? View.GONE : View.VISIBLE;
                holder.logActionItemsHolder.setVisibility(visibility);
                currentItem.setIsActionShowing(!isActionShowing);
                // A tap on the final row is also reported to the listener, after its panel has
                // changed.
                if (position == mCallLogs.size() - 1) {
                    mListener.onLastItemClicked();
                }
            }
        });

        return rowView;
    }

    /**
     * Converts list of called logs in grouped ones
     */
    private List<GroupedItem> convertLogsToItems(List<CallLog> callLogs) {
        // Only neighbouring logs merge: a log joins the group above it when
        // ContactUtils.compareNumbers matches it against that group's first log and both fall on
        // one day: DateUtils.getDay gives the same value and they are less than a day apart, so
        // the same day of another year does not merge. Example: A, A, B, A on one day gives
        // three groups: [A, A], [B], [A]. Null or empty input gives an empty list.
        List<GroupedItem> groupedItems = new ArrayList<GroupedItem>();
        if (callLogs == null || callLogs.size() == 0) {
            return groupedItems;
        }
        // The first log always starts a group, and each later log is compared only with the
        // current last group.
        groupedItems.add(createItemFromCallLog(callLogs.get(0)));
        for (int i = 1; i < callLogs.size(); i++) {
            CallLog callLog = callLogs.get(i);
            GroupedItem lastGroupedItem = groupedItems.get(groupedItems.size() - 1);
            CallLog lastCallLog = lastGroupedItem.getLatestCallLog();
            if (ContactUtils.compareNumbers(lastCallLog.getRemoteNumber(),
                    callLog.getRemoteNumber())) {

                DateUtils dateUtils = DateUtils.getInstance();
                if (dateUtils.getDay(callLog.getStartTime()) ==
                        dateUtils.getDay(lastCallLog.getStartTime())
                        && Math.abs(callLog.getStartTime().getTime()
                        - lastCallLog.getStartTime().getTime()) < TimeUnit.DAYS.toMillis(1)) {
                    lastGroupedItem.addCallLog(callLog);
                } else {
                    GroupedItem newGroupedItem = createItemFromCallLog(callLog);
                    groupedItems.add(newGroupedItem);
                }

            } else {
                GroupedItem newGroupedItem = createItemFromCallLog(callLog);
                groupedItems.add(newGroupedItem);
            }
        }

        return groupedItems;
    }

    /**
     * Creates grouped item from call log. If corresponding extension exists in current account, fills group caller
     * name.
     */
    private GroupedItem createItemFromCallLog(CallLog callLog) {
        // An account extension name comes before any device contact. Such a group gets no photo
        // URI and the office type string, which getView checks so that it does not format the name
        // as a number.
        GroupedItem newGroupedItem = new GroupedItem(callLog);
        String number = callLog.getRemoteNumber();
        String extName = ExtensionHelper.getExtensionNameByNumber(number);

        if (!TextUtils.isEmpty(extName)) {
            newGroupedItem.setGroupName(extName);
            newGroupedItem.setLookupUri(null);
            newGroupedItem.setGroupPhoneType(mContext.getString(R.string.contact_office_type));
        } else {
            fillItemWithLocalContact(newGroupedItem, callLog);
        }
        return newGroupedItem;
    }

    /**
     * Sets a group's name, phone type and photo URI from the device contacts. The number stays as
     * the name unless a contact with a non-empty lookup key is found. The phone type is that of
     * the contact's first number, or empty. Restricted calls skip the lookup and use the name
     * carried by the log, leaving the type empty and the URI null.
     */
    private void fillItemWithLocalContact(GroupedItem groupedItem, CallLog callLog) {
        String remoteNumber = callLog.getRemoteNumber();
        String remoteName = callLog.getRemoteName();

        String contactName = remoteNumber;
        String lookUpKey = null;
        ArrayList<com.dortevik.office.models.Number> numbers = null;
        if (!"Restricted".equals(remoteNumber)) {
            Contact contact = ContactUtils.getContactByNumber(mContext, remoteNumber);
            if (!TextUtils.isEmpty(contact.getLookUpKey())) {
                contactName = contact.getName();
                lookUpKey = contact.getLookUpKey();
                numbers = contact.getNumbers();
            }
        } else {
            contactName = remoteName;
        }
        String phoneTypeString = "";
        if (numbers != null && !numbers.isEmpty()) {
            phoneTypeString = numbers.get(0).getPhoneType();
        }
        // The lookup key becomes a contacts lookup URI, which Picasso loads the photo from and
        // getView uses to tell contacts from bare numbers.
        Uri uri = lookUpKey == null ? null :
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookUpKey);
        groupedItem.setGroupName(contactName);
        groupedItem.setGroupPhoneType(phoneTypeString);
        groupedItem.setLookupUri(uri);
    }

    private String getTimeToDisplay(Date incomingDate) {
        // Uses the shared DateUtils time format, so the row shows only the clock time of the
        // group's first log; the day goes in the header.
        return DateUtils.getInstance().getTimeFormat().format(incomingDate);
    }

    /**
     * Fills cell icons (incoming, outgoing etc.) Max amount of icons - 3
     */
    private void fillCallStates(GroupedItem groupedItem, ViewGroup stateHolder) {
        // Clears icons left from the previous binding of a recycled row before adding new ones.
        stateHolder.removeAllViews();
        for (CallLog callLog : groupedItem.getCallLogs()) {
            // The cap counts icons actually added, so unknown types skipped below do not use a
            // slot. A group of five logs shows three icons, and fillPhoneType adds the count.
            if (stateHolder.getChildCount() == GroupedItem.MAX_CALL_ICONS_COUNT) {
                break;
            }

            String callType = callLog.getType();
            // Logs with a null type add no icon and log no warning.
            if (callType != null) {
                Integer callStateDrawable = mCallStateIcons.get(callType);
                if (callStateDrawable == null) {
                    OomaLog.w("Missing call log type: " + callLog.getType());
                    continue;
                }
                addCallLogStateImage(stateHolder, callStateDrawable);
            }
        }
    }

    /**
     * Appends one wrap-content image to the holder; the holder's own layout decides how the icons
     * line up.
     */
    private void addCallLogStateImage(ViewGroup stateHolder, int resourceId) {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView callLogStateImage = new ImageView(mContext);
        callLogStateImage.setLayoutParams(layoutParams);
        callLogStateImage.setImageResource(resourceId);
        stateHolder.addView(callLogStateImage);
    }

    /**
     * The header shows on the first row, and on any row whose latest log falls on a different day
     * of year, or in a different year, than the row above.
     */
    private void fillCallLogDateTitle(GroupedItem groupedItem, TextView dateTitle, int position) {
        Calendar calendar = Calendar.getInstance();
        Date callLogTime = groupedItem.getLatestCallLog().getStartTime();
        calendar.setTime(callLogTime);
        // DAY_OF_YEAR together with YEAR names one calendar day in the device's default time zone.
        int callLogDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int callLogYear = calendar.get(Calendar.YEAR);
        String dateString = formatToYesterdayOrOther(callLogTime);
        // Example: of two neighbouring rows on the same day, the upper one shows the header and
        // the lower one hides it.
        if (position != 0) {
            GroupedItem previousGroupedItem = mCallLogs.get(position - 1);
            Date previousCallLogTime =
                    previousGroupedItem.getLatestCallLog().getStartTime();
            calendar.setTime(previousCallLogTime);
            int previousCallLogDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
            if (callLogDayOfYear != previousCallLogDayOfYear || callLogYear != calendar.get(Calendar.YEAR)) {
                dateTitle.setText(dateString);
                dateTitle.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared and the view hidden, because a recycled row may still carry
                // a header.
                dateTitle.setText(null);
                dateTitle.setVisibility(View.GONE);
            }
        } else {
            dateTitle.setText(dateString);
            dateTitle.setVisibility(View.VISIBLE);
        }
    }

    private void fillPhoneType(GroupedItem groupedItem, TextView phoneTypeView) {
        String phoneType = groupedItem.getGroupPhoneType();
        if (phoneType == null) {
            phoneType = "";
        }
        int callLogsInItem = groupedItem.getCallLogs().size();
        // Past the three icons, the count goes before the type. For example, five logs with a type
        // of Mobile show "(5) Mobile"; with three or fewer logs only the type shows.
        if (callLogsInItem > GroupedItem.MAX_CALL_ICONS_COUNT) {
            phoneType = "(" + callLogsInItem + ") " + phoneType;
        }

        phoneTypeView.setText(phoneType);
    }

    private String formatToYesterdayOrOther(Date date) {
        Calendar calendarVmDate = Calendar.getInstance();
        calendarVmDate.setTime(date);
        Calendar calendarCurrDate = Calendar.getInstance();

        // Today and Yesterday are only found within one calendar year. A call on the last day of a
        // year, viewed on the first day of the next, fails the year check and gets the DateUtils
        // date format instead of Yesterday.
        if (calendarCurrDate.get(Calendar.YEAR) == calendarVmDate.get(Calendar.YEAR)) {
            if (calendarCurrDate.get(Calendar.DAY_OF_YEAR) ==
                    calendarVmDate.get(Calendar.DAY_OF_YEAR)) {
                return mContext.getString(R.string.common_today);
            } else if (calendarCurrDate.get(Calendar.DAY_OF_YEAR) - 1 ==
                    calendarVmDate.get(Calendar.DAY_OF_YEAR)) {
                return mContext.getString(R.string.common_yesterday);
            }
        }
        return DateUtils.getInstance().getDateFormat().format(date);
    }

    /**
     * Callbacks for the row actions: call back with the log's number, open details for a whole
     * group, and a tap on the last row.
     */
    interface CallLogActionListener {

        void onCallBackClicked(String remoteNumber);

        void onDetailsClicked(GroupedItem groupedItem);

        void onLastItemClicked();
    }
}
