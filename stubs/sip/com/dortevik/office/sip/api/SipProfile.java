// Stands in for the SIP library's SipProfile: one SIP account, as a row of the accounts table
// that DBProvider serves (columns named as the fields).
package com.dortevik.office.sip.api;

import android.content.ContentValues;
import android.database.Cursor;

public class SipProfile {

    public static final long INVALID_ID = -1;

    /** Row id in the accounts table; INVALID_ID until stored. */
    public long id = INVALID_ID;
    public String wizard;
    public String display_name;
    public String myoomaurl;
    /** Registrar URI, e.g. "sip:host". */
    public String reg_uri;
    /** Credential realm; "*" matches any realm. */
    public String realm;
    public int use_srtp;
    /** Authentication scheme, e.g. "Digest". */
    public String scheme;
    /** Credential data type; 0 means data holds the plain password. */
    public int datatype;
    /** 0 AUTO, 1 UDP, 2 TCP, 3 TLS. */
    public Integer transport = 0;
    public int use_hd;
    /** The SIP identity, e.g. "<sip:user@host>". */
    public String acc_id;
    public String username;
    public String data;

    public SipProfile() {
    }

    /** Reads the cursor's current row. */
    public SipProfile(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow("id"));
        wizard = c.getString(c.getColumnIndexOrThrow("wizard"));
        display_name = c.getString(c.getColumnIndexOrThrow("display_name"));
        myoomaurl = c.getString(c.getColumnIndexOrThrow("myoomaurl"));
        reg_uri = c.getString(c.getColumnIndexOrThrow("reg_uri"));
        realm = c.getString(c.getColumnIndexOrThrow("realm"));
        use_srtp = c.getInt(c.getColumnIndexOrThrow("use_srtp"));
        scheme = c.getString(c.getColumnIndexOrThrow("scheme"));
        datatype = c.getInt(c.getColumnIndexOrThrow("datatype"));
        transport = c.getInt(c.getColumnIndexOrThrow("transport"));
        use_hd = c.getInt(c.getColumnIndexOrThrow("use_hd"));
        acc_id = c.getString(c.getColumnIndexOrThrow("acc_id"));
        username = c.getString(c.getColumnIndexOrThrow("username"));
        data = c.getString(c.getColumnIndexOrThrow("data"));
    }

    /** The row to store; without the id while it is INVALID_ID, so an insert assigns one. */
    public ContentValues getDbContentValues() {
        ContentValues values = new ContentValues();
        if (id != INVALID_ID) {
            values.put("id", id);
        }
        values.put("wizard", wizard);
        values.put("display_name", display_name);
        values.put("myoomaurl", myoomaurl);
        values.put("reg_uri", reg_uri);
        values.put("realm", realm);
        values.put("use_srtp", use_srtp);
        values.put("scheme", scheme);
        values.put("datatype", datatype);
        values.put("transport", transport);
        values.put("use_hd", use_hd);
        values.put("acc_id", acc_id);
        values.put("username", username);
        values.put("data", data);
        return values;
    }
}
