// Stands in for the SIP library's SipUri helpers: escaping a user part and parsing a SIP contact
// such as "Name" <sip:user@host;params>.
package com.dortevik.office.sip.api;

import android.net.Uri;

public class SipUri {

    /** The parts of a contact; empty strings for parts that are absent. */
    public static class ParsedSipContactInfos {
        public String displayName = "";
        public String userName = "";
    }

    /** Escapes a user part for "sip:USER@host", keeping RFC 3261's unreserved and user-unreserved characters. */
    public static String encodeUser(String user) {
        return Uri.encode(user, "&=+$,;?/");
    }

    /** Accepts "Display" <sip:user@host>, Display <sip:user@host>, <sip:user@host>, sip:user@host and null. */
    public static ParsedSipContactInfos parseSipContact(String contact) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        if (contact == null) {
            return infos;
        }
        String uri = contact.trim();
        int lt = uri.indexOf('<');
        if (lt >= 0) {
            String display = uri.substring(0, lt).trim();
            if (display.length() >= 2 && display.startsWith("\"") && display.endsWith("\"")) {
                display = display.substring(1, display.length() - 1);
            }
            infos.displayName = display;
            int gt = uri.indexOf('>', lt);
            uri = gt > lt ? uri.substring(lt + 1, gt) : uri.substring(lt + 1);
        }
        // The user part lies between the scheme and '@' (all of it without a host)
        uri = uri.substring(uri.indexOf(':') + 1);
        int at = uri.indexOf('@');
        infos.userName = Uri.decode(at >= 0 ? uri.substring(0, at) : uri);
        return infos;
    }
}
