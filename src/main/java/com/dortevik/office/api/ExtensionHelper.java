/*
 * Keeps a process-wide cache of extensions fetched through OomaOfficeAPI and answers lookups from
 * it. loadExtensions fills the cache, either when called directly or lazily on the first name
 * lookup. release clears it, after which the next lookup fetches again.
 */
package com.dortevik.office.api;

import com.dortevik.office.models.company.Extension;
import com.dortevik.office.utilities.OomaLog;

import java.util.ArrayList;
import java.util.List;

public class ExtensionHelper {
    private static final String USER_TYPE = "user";

    private static List<Extension> sExtensionList;

    /**
     * Only three-character numbers are looked up; any other length returns "" without touching the
     * cache. A failed load leaves the cache null, so the next call tries again; a missing match
     * also gives "".
     */
    public static String getExtensionNameByNumber(String extensionNumber) {
        // we need to fetch extensions only when we
        // are dealing with 3-digits extensions
        if (extensionNumber.length() != 3) {
            return "";
        }

        if (sExtensionList == null) {
            try {
                loadExtensions();
            } catch (Exception e) {
                OomaLog.e("Can't get list of extensions: " + e.getMessage());
            }
        }
        if (sExtensionList != null) {
            for (Extension extension : sExtensionList) {
                if (extensionNumber.equals(extension.getNumber())) {
                    return extension.getName();
                }
            }
        }
        return "";
    }

    /**
     * Returns a copy, or null when nothing is cached.
     */
    public static List<Extension> getExtensions() {
        List<Extension> result = null;
        if (sExtensionList != null) {
            result = new ArrayList<Extension>();
            result.addAll(sExtensionList);
        }
        return result;
    }

    /**
     * The fetched list replaces the cache even when it is null.
     */
    public static List<Extension> loadExtensions() throws Exception {
        sExtensionList = OomaOfficeAPI.getInstance().getExtesions().getExtensions();
        List<Extension> result = null;
        if (sExtensionList != null) {
            result = new ArrayList<Extension>();
            result.addAll(sExtensionList);
        }
        return result;
    }

    public static void release() {
        sExtensionList = null;
    }

    public static boolean isUserType(Extension entry) {
        return USER_TYPE.equals(entry.getType());
    }
}
