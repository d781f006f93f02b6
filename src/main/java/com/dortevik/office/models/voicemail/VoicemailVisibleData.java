/*
 * Turns voicemail Message models into display-ready rows and carries them between Android
 * components as Parcelables. convertAllToVisibleData resolves each sender's visible name and
 * contact type (anonymous label, three-digit office extension or device contact), formats the sent
 * time for the list and the duration as mm:ss, and keeps the raw Date, id, URL and new flag.
 * writeToParcel and the Parcel constructor move the same ten fields in the same order, and the
 * constructor strips an access token from the URL as it reads it back.
 */
package com.dortevik.office.models.voicemail;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dortevik.office.R;
import com.dortevik.office.api.ExtensionHelper;
import com.dortevik.office.contacts.ContactUtils;
import com.dortevik.office.models.Contact;
import com.dortevik.office.utilities.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VoicemailVisibleData implements Parcelable{
	
	/**
	 * Starts as the formatted number and is replaced by the anonymous label, extension name or
	 * contact name when one is found.
	 */
	private String mVisibleSenderName;
	private String mSenderNumber;
	private String mSenderLookupKey;
	private String mSenderContactType;
	/**
	 * Relative text for list rows (a time, the yesterday string or a date); the raw Date is kept
	 * separately for the player.
	 */
	private String mMessageTimeSentForList;
	private Date mMessageTimeSentForVmPlay;
	private String mTotalDuration;
	private String mMsgId;
	private String mMsgUrl;
	private boolean mIsNew ;

	
	public String getName() {
		return mVisibleSenderName;
	}
	
	public String getNumber() {
		return mSenderNumber;
	}
	
	public String getContactType() {
		return mSenderContactType;
	}
	
	public String getTimeSentForList() {
		return mMessageTimeSentForList;
	}

	public Date getTimeSentForVmPlay() {
		return mMessageTimeSentForVmPlay;
	}

	public String getTotalDuration() {
		return mTotalDuration;
	}

	public String getMsgId() {
		return mMsgId;
	}

	public String getMsgUrl() {
		return mMsgUrl;
	}

	public String getLookupKey() {
		return mSenderLookupKey;
	}
	
	public boolean getIsNew() {
		return mIsNew;
	}
	
	public void setIsNew(boolean isNew){
		mIsNew = isNew;
	}
	
	/**
	 * Used only by convertAllToVisibleData, which fills the fields directly.
	 */
	private VoicemailVisibleData() {}
	
	/** Construct a VoicemailVisibleData from a parcel. */
    public VoicemailVisibleData(Parcel parcel) {
    	// Reads must follow writeToParcel's order exactly; one mismatch shifts every later field.
    	mVisibleSenderName = parcel.readString();
    	mSenderNumber = parcel.readString();
    	mSenderLookupKey = parcel.readString();
    	mSenderContactType = parcel.readString();
    	mMessageTimeSentForList = parcel.readString();
    	mMessageTimeSentForVmPlay = (Date)parcel.readSerializable();
    	mTotalDuration = parcel.readString();
    	mMsgId = parcel.readString();
    	// Only copies rebuilt from a parcel lose the access token; instances built by
    	// convertAllToVisibleData keep the URL as the Message gave it.
    	mMsgUrl = removeTokenFromUrl(parcel.readString());
    	mIsNew = parcel.readInt() > 0;
    }
    
    /**
     * Pads minutes and seconds to two digits; minutes past 99 simply print wider, e.g. 100:00.
     */
    public static final String sVmTimeFormatter = "%02d:%02d";

	/**
	 * Returns an empty list when messagesArray is null, and also whenever context is null, because
	 * every path then reaches a clear-and-break, so partial results are never returned.
	 */
	public static ArrayList<VoicemailVisibleData> convertAllToVisibleData(List<Message> messagesArray, Context context) {
		ArrayList<VoicemailVisibleData> dataArray = new ArrayList<VoicemailVisibleData>();
		if (messagesArray != null){
			for (int i = 0; i < messagesArray.size(); i++) {
				VoicemailVisibleData dataItem = new VoicemailVisibleData();
				Message curModelItem = messagesArray.get(i); 
				
				dataItem.mSenderNumber		= curModelItem.getRemoteNumber();
				String name			= curModelItem.getRemoteNumber();
				name 			    = ContactUtils.formatNumberToShow(name);
				dataItem.mVisibleSenderName = name;
				
				// The anonymous label needs context for its string resource, so this check is
				// skipped without one.
				if(context != null && ("0000000000".equals(dataItem.mSenderNumber) || "Restricted".equals(dataItem.mSenderNumber))){
					dataItem.mVisibleSenderName = context.getString(R.string.call_screen_ooma_anonymous);
				} else if (dataItem.mSenderNumber.length() == 3){
					name = curModelItem.getRemoteName();
					if (TextUtils.isEmpty(name)){
						name = ExtensionHelper.getExtensionNameByNumber(dataItem.mSenderNumber);
					}
					if (!TextUtils.isEmpty(name)){
						dataItem.mVisibleSenderName = name;
					}
					if (context != null){
						dataItem.mSenderContactType = context.getString(R.string.contact_office_type);
					}
				} else if (context != null){
					// Only device contacts supply a lookup key; the contact type is the first
					// stored number's phone type, or empty when the contact has no numbers.
					Contact contact = ContactUtils.getContactByNumber(context, curModelItem.getRemoteNumber());
					name = contact.getName();
					String key = contact.getLookUpKey();
					ArrayList<com.dortevik.office.models.Number> numbersList = contact.getNumbers();
					dataItem.mSenderLookupKey = key;
					if(!TextUtils.isEmpty(name)) {
						dataItem.mVisibleSenderName = name;
					}
					dataItem.mSenderContactType = numbersList != null && !numbersList.isEmpty() ? 
							numbersList.get(0).getPhoneType() : "";
					
				} else {
					// A non-extension number cannot be resolved without context, so the whole
					// result is dropped.
					dataArray.clear();
					break;
				}
				
				// Catches the extension branch when context is null, since formatting the sent
				// time can need context resources.
				if(context == null){
					dataArray.clear();
					break;
				}
	
				dataItem.mMessageTimeSentForList = formatToYesterdayOrOther(curModelItem.getDate(), context);
				dataItem.mMessageTimeSentForVmPlay = curModelItem.getDate();
				// Duration arrives in seconds; e.g. 125 gives 125000 ms, 2 minutes and 125 - 120 =
				// 5 seconds, shown as 02:05.
				long millis = curModelItem.getDuration() * 1000;
				long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
				long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
				dataItem.mTotalDuration = String.format(sVmTimeFormatter, minutes, seconds - TimeUnit.MINUTES.toSeconds(minutes));
				dataItem.mIsNew 			= curModelItem.isIsNew();
				dataItem.mMsgId 			= curModelItem.getId();
				dataItem.mMsgUrl			= curModelItem.getUrl();
			
				
				dataArray.add(dataItem);
			}
		}
		
		return dataArray;
	}
	
	/**
	 * Cuts from ?access_token up to the next ? or the end of the string, then removes every
	 * occurrence of that text; e.g. a/b?access_token=t?x=1 becomes a/b?x=1. Only a token that
	 * starts with ? is matched.
	 */
	private String removeTokenFromUrl(String url){
		if (url == null){
			return null;
		}
		int accessTokenWordStart = url.indexOf("?access_token");
		if (accessTokenWordStart != -1){
			int accessTokenWordFinish = url.indexOf("?", accessTokenWordStart + 1);
			String wordToRemove;
			if (accessTokenWordFinish == -1) {
				wordToRemove = url.substring(accessTokenWordStart);
				url = url.replace(wordToRemove, "");
			} else {
				wordToRemove = url.substring(accessTokenWordStart, accessTokenWordFinish);
				url = url.replace(wordToRemove, "");
			}
		}
		return url;
	}
	 
	 
    /** Implement the Parcelable interface. */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /** Implement the Parcelable interface. */
    @Override
	public void writeToParcel(Parcel parcel, int flags) {
		// This field order is the format the Parcel constructor reads back.
		parcel.writeString(mVisibleSenderName);
		parcel.writeString(mSenderNumber);	
		parcel.writeString(mSenderLookupKey);
		parcel.writeString(mSenderContactType);
		parcel.writeString(mMessageTimeSentForList);
		parcel.writeSerializable(mMessageTimeSentForVmPlay);
		parcel.writeString(mTotalDuration);
		parcel.writeString(mMsgId);
		parcel.writeString(mMsgUrl);
		parcel.writeInt(mIsNew ? 1 : 0);
	}

    /**
     * Android calls this to recreate single instances and arrays when unparcelling.
     */
    public static final Creator<VoicemailVisibleData> CREATOR = new Creator<VoicemailVisibleData>() {

        @Override
        public VoicemailVisibleData createFromParcel(Parcel source) {
            return new VoicemailVisibleData(source);
        }

        @Override
        public VoicemailVisibleData[] newArray(int size) {
            return new VoicemailVisibleData[size];
        }
    };
    
    
    /**
     * Chooses by day-of-year distance within the same calendar year: 0 gives the time, 1 the
     * yesterday string, under 7 the day format, otherwise or across a year boundary the date
     * format; e.g. with today on day 100, a message on day 95 gets the day format and one on day
     * 90 the date format.
     */
    private static String formatToYesterdayOrOther(Date date, Context context){
        Calendar calendarVmDate = Calendar.getInstance();
        calendarVmDate.setTime(date);
        
        Calendar calendarCurrDate = Calendar.getInstance();
        
        if(calendarCurrDate.get(Calendar.YEAR) == calendarVmDate.get(Calendar.YEAR)){
            
            int currDate = calendarCurrDate.get(Calendar.DAY_OF_YEAR);
            int vmDate = calendarVmDate.get(Calendar.DAY_OF_YEAR);
            
            if(currDate == vmDate){
                return DateUtils.getInstance().getTimeFormat().format(date);
            } else if(currDate - 1 == vmDate){
                return context.getResources().getString(R.string.vm_yesterday);
            } else if(currDate - vmDate < 7) {
                return DateUtils.getInstance().getDayFormatVmList().format(calendarVmDate.getTime());
            }
        } 
        return DateUtils.getInstance().getDateFormatVmList().format(date);
        
    }

}
