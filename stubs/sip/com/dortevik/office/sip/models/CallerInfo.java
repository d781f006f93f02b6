// Stands in for the SIP library's CallerInfo: the device contact whose number is the user part of
// a SIP contact, with its name and custom ringtone.
package com.dortevik.office.sip.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.dortevik.office.sip.api.SipUri;

public class CallerInfo {

    public boolean contactExists;
    public String name;
    /** The contact's own ringtone, or null. */
    public Uri contactRingtoneUri;

    public static CallerInfo getCallerInfoFromSipUri(Context ctx, String sipUri) {
        CallerInfo info = new CallerInfo();
        String number = SipUri.parseSipContact(sipUri).userName;
        if (TextUtils.isEmpty(number)) {
            return info;
        }
        Uri lookup = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = ctx.getContentResolver().query(lookup,
                new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup.CUSTOM_RINGTONE }, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    info.contactExists = true;
                    info.name = c.getString(0);
                    String ringtone = c.getString(1);
                    info.contactRingtoneUri = ringtone != null ? Uri.parse(ringtone) : null;
                }
            } finally {
                c.close();
            }
        }
        return info;
    }
}
