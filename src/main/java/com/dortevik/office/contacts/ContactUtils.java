/*
 * Looks up and formats phone numbers against the device contacts provider. It reads a contact's
 * phone numbers and e-mail addresses, its company and its name for a caller number, and opens the
 * add-contact screen. Number matching first strips a number down to digits plus '+', '#' and '*'.
 * getFormatedNumbers then expands it into a local form, an area-code form and a form with a
 * leading 1, and the forms are compared; the area code for local numbers comes from the account's
 * direct number via getAreaCode. getContactByNumber and compareNumbers rely on that expansion, and
 * getContactNameByNumber builds on getContactByNumber. Every method is static and nothing is kept
 * between calls.
 */
package com.dortevik.office.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.dortevik.office.api.ExtensionHelper;
import com.dortevik.office.models.Contact;
import com.dortevik.office.models.ContactDetail;
import com.dortevik.office.models.Number;
import com.dortevik.office.services.AccountService;

import java.util.ArrayList;

public class ContactUtils {

    /**
     * Removes anything that is not a digit, '+', '#' or '*', so a typed or stored number such as
     * "(555) 123-4567" becomes "5551234567".
     */
    public static final String REGEX_FOR_FORMAT_NUMBER = "[^+#*0-9]";
    /**
     * Same as above but also drops '+'; applied to stored numbers that isCountryNumberWithPlus
     * accepts, so "+15551234567" becomes "15551234567".
     */
    public static final String REGEX_FOR_FORMAT_NUMBER_WITHOUT_PLUS = "[^#*0-9]";
    /**
     * Whole-string match of one or more digits; any '+', '#' or '*' makes it fail.
     */
    public static final String REGEX_FOR_ONLY_NUMBERS = "^[0-9]+$";

    /**
     * Digit counts that decide a number's shape: 10 is area code plus local number, 11 adds one
     * leading country digit, and 7 is a local number without area code.
     */
    public static final int AREA_NUMBER_LENGTH = 10;
    public static final int COUNTRY_NUMBER_LENGTH = 11;
    public static final int LOCAL_NUMBER_LENGTH = 7;

    /**
     * Returns the phone numbers and e-mail addresses stored under the lookup key as Number
     * objects, or null when the provider gives no cursor. An empty list means the contact has no
     * such rows. Reading the rows and closing the cursor happen in getFieldsFromCursor.
     */
    public static ArrayList<Number> getNumbersByLookUp(Context context, String lookUp) {
        ArrayList<Number> allNumbers = new ArrayList<>();

        ContentResolver cr = context.getContentResolver();

        String[] projection = new String[] {
                Data.MIMETYPE, Phone.NUMBER, Phone.TYPE, Phone.LABEL, Email.DATA,
                Email.TYPE, Email.LABEL};
        // Limits the data table to this contact's rows of the phone or e-mail kind, with the key
        // and both kinds passed as selection arguments.
        String selection = Data.LOOKUP_KEY + " = ? AND (" + Data.MIMETYPE + " = ? OR "
                + Data.MIMETYPE + " = ?)";
        String[] selectionArgs = new String[] {lookUp, Phone.CONTENT_ITEM_TYPE,
                Email.CONTENT_ITEM_TYPE};
        // Phone.NUMBER is the generic data column that also holds e-mail addresses, so both kinds
        // come back ordered together by their value.
        String sortOrder = Phone.NUMBER;
        Cursor cursor = cr.query(Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            allNumbers = null;
        } else {
            allNumbers.addAll(getFieldsFromCursor(context, cursor));
        }

        return allNumbers;
    }

    /**
     * Returns the company from the first organization row stored under the lookup key. Returns
     * null when there is no such row or no cursor.
     */
    public static String getOrganizationByLookUp(Context context, String lookUp) {
        String orgName = null;
        String where = Data.LOOKUP_KEY + " = ? AND " + Data.MIMETYPE + " = ?";
        String[] whereParameters = new String[] {lookUp, Organization.CONTENT_ITEM_TYPE};
        ContentResolver cr = context.getContentResolver();

        // A null projection fetches every column, so COMPANY is among them for the index lookup
        // below.
        Cursor orgCur = cr.query(Data.CONTENT_URI, null, where, whereParameters, null);
        if (orgCur != null) {
            if (orgCur.moveToFirst()) {
                orgName = orgCur.getString(orgCur.getColumnIndex(Organization.COMPANY));
            }
            orgCur.close();
        }
        return orgName;
    }

    /**
     * Turns each row into a Number whose data type is 0 for a phone row and 1 for any other row
     * (getNumbersByLookUp only passes e-mail rows besides phones), then closes the cursor. Rows
     * with no value are skipped, and so are custom-typed rows whose label is null.
     */
    private static ArrayList<Number> getFieldsFromCursor(Context context, Cursor cursor) {
        ArrayList<Number> numbers = new ArrayList<>();
        String valueColumn;
        String typeColumn;
        String labelColumn;

        while (cursor.moveToNext()) {
            Number number;
            // data type 0 is a phone, 1 is an e-mail
            if (cursor.getString(cursor.getColumnIndex(Data.MIMETYPE))
                    .equals(Phone.CONTENT_ITEM_TYPE)) {
                number = new Number(0);
                valueColumn = Phone.NUMBER;
                typeColumn = Phone.TYPE;
                labelColumn = Phone.LABEL;
            } else {
                number = new Number(1);
                valueColumn = Email.DATA;
                typeColumn = Email.TYPE;
                labelColumn = Email.LABEL;
            }
            String field = cursor.getString(cursor.getColumnIndex(valueColumn));
            if (field != null) {
                String fieldType = null;
                int fieldTypeId = cursor.getInt(cursor.getColumnIndex(typeColumn));
                // Phone and e-mail both use 0 for the custom type, so this test covers both kinds
                // and the user-entered label becomes the type text. Other types get the platform's
                // localized label, e.g. a phone of TYPE_MOBILE gives "Mobile" on an English
                // device.
                if (fieldTypeId == Phone.TYPE_CUSTOM) {
                    fieldType = cursor.getString(cursor.getColumnIndex(labelColumn));
                } else if (number.getDataType() == 1) {
                    fieldType = (String) Email.getTypeLabel(context.getResources(), fieldTypeId, "");
                } else if (number.getDataType() == 0) {
                    fieldType = (String) Phone.getTypeLabel(context.getResources(), fieldTypeId, "");
                }
                if (fieldType != null) {
                    number.setNumber(field);
                    number.setPhoneType(fieldType);
                    numbers.add(number);
                }
            }
        }
        // The cursor is closed here, so callers must not read it afterwards.
        cursor.close();

        return numbers;
    }

    /**
     * A key made only of digits counts as not a lookup key; null fails too.
     */
    public static boolean isValidLookUpKey(String lookUpKey) {
        return lookUpKey != null && !lookUpKey.matches("[0-9]+");
    }

    /**
     * Picks the text to show for a call party. A 3-character number is treated as an extension:
     * the given user name wins, then the extension's name, then the number itself. The literal
     * "Restricted" yields the user name as it is, even when empty. Any other number is looked up
     * in the device contacts and falls back to the number when no name is found; number must be
     * non-null.
     */
    public static String getContactNameByNumber(Context context, String number, String userName) {
        String contactName = number;
        if (number.length() == 3) {
            contactName = userName;
            if (TextUtils.isEmpty(contactName)) {
                contactName = ExtensionHelper.getExtensionNameByNumber(number);
                if (TextUtils.isEmpty(contactName)) {
                    contactName = number;
                }
            }
        } else if (!"Restricted".equals(number)) {
            Contact contact = getContactByNumber(context, number);
            // getContactByNumber never returns null; an empty name means no contact matched.
            if (!TextUtils.isEmpty(contact.getName())) {
                contactName = contact.getName();
            }
        } else {
            contactName = userName;
        }
        return contactName;
    }

    /**
     * Opens the system insert-contact screen with the number filled in; the extra asks the
     * contacts editor to finish after saving, so the user returns here.
     */
    public static void addToContacts(Context context, String number) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        context.startActivity(intent);
    }

    /**
     * Reads id, display name and lookup key from the first row the URI returns. Returns null when
     * the query gives no cursor or no rows.
     */
    public static Contact getFavoriteByLookUpUri(Context context, Uri favoriteUri) {
        ContentResolver cr = context.getContentResolver();
        String[] columns = new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY};
        Cursor contactCursor = cr.query(favoriteUri, columns, null, null, null);
        Contact contact = null;
        if (contactCursor != null) {
            if (contactCursor.moveToFirst()) {
                contact = new ContactDetail();
                long contId = contactCursor
                    .getLong(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
                contact.setId(contId);
                String contName = contactCursor.getString(contactCursor
                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                contact.setName(contName);
                String lookup = contactCursor.getString(contactCursor
                    .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                contact.setLookUpKey(lookup);
            }
            contactCursor.close();
        }
        return contact;
    }

    /**
     * Takes the area code from the account's direct number. A number longer than 10 characters is
     * read as carrying a leading country digit, so "15551234567" gives "555"; a shorter one starts
     * with the code, so "5551234567" also gives "555". Returns an empty string when no direct
     * number is set.
     */
    public static String getAreaCode() {
        String directNumber = AccountService.getInstance().getDirectNumber();
        String areaCode = "";
        if (!TextUtils.isEmpty(directNumber)) {
            if (directNumber.length() > AREA_NUMBER_LENGTH) {
                areaCode = directNumber.substring(1, 4);
            } else {
                areaCode = directNumber.substring(0, 3);
            }
        }
        return areaCode;
    }

    /**
     * This method formats phone numbers as follows values: if the length of number is 7 digits then
     * the first is three digits and second four digits. example o. xxx-xxxx.if the length of number
     * is 10 then phone number break to . (xxx) xxx-xxxx if the length of number is 11 then phone
     * number look like . +x (xxx) xxx-xxxx
     *
     * @param number phone number
     * @return String with formatted phone number
     */
    public static String formatNumberToShow(String number) {
        String formattedNumber = number;
        // Formatting works on the stripped value, e.g. "555.123.4567" becomes "5551234567", which
        // has 10 characters and turns into "(555) 123-4567".
        String formattedNumbestr = number.replaceAll(REGEX_FOR_FORMAT_NUMBER, "");
        int numberLength = formattedNumbestr.length();

        // The 7 and 10 cases are formatted even if '#', '*' or '+' remain, but the 11 case also
        // requires digits only, so a stripped "+5551234567" is left alone.
        if (numberLength == LOCAL_NUMBER_LENGTH) {
            formattedNumber = formattedNumbestr.substring(0, 3) + "-"
                    + formattedNumbestr.substring(3, LOCAL_NUMBER_LENGTH);
        } else if (numberLength == AREA_NUMBER_LENGTH) {
            formattedNumber = "(" + formattedNumbestr.substring(0, 3) + ") "
                    + formattedNumbestr.substring(3, 6) + "-"
                    + formattedNumbestr.substring(6, AREA_NUMBER_LENGTH);
        } else if (numberLength == COUNTRY_NUMBER_LENGTH
                && formattedNumbestr.matches(REGEX_FOR_ONLY_NUMBERS)) {
            formattedNumber = "+" + formattedNumbestr.substring(0, 1) + " ("
                    + formattedNumbestr.substring(1, 4) + ") " + formattedNumbestr.substring(4, 7)
                    + "-" + formattedNumbestr.substring(7, COUNTRY_NUMBER_LENGTH);
        }

        // Any other length returns the input untouched, separators included.
        return formattedNumber;
    }

    /**
     * This method is used for get information about contact by phone a number to get a display name
     * and a lookUp key to get a contact photo on our code.It is also used for get a contact by
     * different phone number formats; if a matching contact is found we return this contact, in
     * another case we return empty contact.
     *
     * @param context of application
     * @param number of contact
     * @return contact by  number
     */
    public static Contact getContactByNumber(Context context, String number) {
        // An empty name is the not-found marker that callers test with TextUtils.isEmpty; on an
        // early return or no match only the name is set.
        Contact contact = new ContactDetail();
        contact.setName("");

        if (context == null || TextUtils.isEmpty(number)) {
            return contact;
        }

        number = number.replaceAll(REGEX_FOR_FORMAT_NUMBER, "");
        if (TextUtils.isEmpty(number)) {
            return contact;
        }

        // The provider is queried with the first form, e.g. the 7-digit local part when the number
        // carries the account's area code. Each returned row is then checked against all three
        // forms.
        String[] numbers = getFormatedNumbers(number);
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numbers[0]));

        String[] projection = new String[] {
                PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, PhoneLookup.TYPE,
                PhoneLookup.LABEL, PhoneLookup.LOOKUP_KEY, PhoneLookup._ID};

        Cursor cursor = context.getContentResolver()
            .query(uri, projection, null, null, null);

        if (cursor != null) {

            while (cursor.moveToNext()) {

                String contactNumber = cursor.getString(
                    cursor.getColumnIndex(PhoneLookup.NUMBER));

                if (!TextUtils.isEmpty(contactNumber)) {
                    String deformatedNumber;
                    // A stored number longer than 11 characters that starts with '+' loses the
                    // plus, so "+15551234567" becomes "15551234567" and can equal the form with a
                    // leading 1. Shorter stored numbers keep any '+'.
                    if (isCountryNumberWithPlus(contactNumber)) {
                        deformatedNumber = contactNumber
                            .replaceAll(REGEX_FOR_FORMAT_NUMBER_WITHOUT_PLUS, "");
                    } else {
                        deformatedNumber = contactNumber.replaceAll(REGEX_FOR_FORMAT_NUMBER, "");
                    }

                    for (String formatedNumber : numbers) {

                        // On a match the contact takes this row's name, key and id and a one-entry
                        // number list. break leaves only the inner loop, so the scan goes on and a
                        // later matching row replaces these values.
                        if (formatedNumber.equals(deformatedNumber)) {

                            String contactName = cursor.getString(
                                cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                            String lookUpKey = cursor.getString(
                                cursor.getColumnIndex(PhoneLookup.LOOKUP_KEY));
                            contact.setName(contactName);
                            contact.setLookUpKey(lookUpKey);
                            Long id = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
                            contact.setId(id);

                            // The stored label is passed as the custom label, so a custom-typed
                            // number shows its own text and other types their platform label.
                            String typeLabel = (String) Phone.getTypeLabel(
                                context.getResources(),
                                cursor.getInt(cursor.getColumnIndex(PhoneLookup.TYPE)),
                                cursor.getString(cursor.getColumnIndex(PhoneLookup.LABEL)));

                            Number requiredNumber = new Number(0);
                            requiredNumber.setPhoneType(typeLabel);
                            requiredNumber.setNumber(contactNumber);

                            ArrayList<Number> numbersList = new ArrayList<>(1);
                            numbersList.add(requiredNumber);
                            contact.setNumbers(numbersList);

                            break;
                        }
                    }
                }
            }

            cursor.close();
        }

        return contact;
    }

    /**
     * Reports whether two numbers denote the same line by expanding each into its three forms and
     * looking for a shared non-empty one. With area code "555", "(555) 123-4567" and "+1 555 123
     * 4567" both yield "5551234567". Both arguments must be non-null.
     */
    public static boolean compareNumbers(String firstNumber,
                                         String secondNumber) {
        firstNumber = firstNumber.replaceAll(REGEX_FOR_FORMAT_NUMBER, "");
        secondNumber = secondNumber.replaceAll(REGEX_FOR_FORMAT_NUMBER, "");

        String[] firstNumbers = getFormatedNumbers(firstNumber);
        String[] secondNumbers = getFormatedNumbers(secondNumber);

        for (String fNumber : firstNumbers) {
            // Empty forms are skipped; otherwise two numbers whose area or country forms could not
            // be built would match on the empty string.
            if (TextUtils.isEmpty(fNumber)) {
                continue;
            }
            for (String sNumber : secondNumbers) {
                if (fNumber.equals(sNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only for strings longer than 11 characters that start with '+', e.g. "+15551234567",
     * which has 12.
     */
    private static boolean isCountryNumberWithPlus(String number) {
        return number.length() > COUNTRY_NUMBER_LENGTH && number.startsWith("+");
    }

    /**
     * Expands a stripped number into three candidates: index 0 is the number itself, cut to its
     * 7-digit local part when it carries the account's area code; index 1 is the 10-digit area
     * form; index 2 is the 11-digit form with a leading 1. Entries 1 and 2 stay empty when the
     * number still holds '+', '#' or '*', has a length other than 7, 10 or 11, or has 7 digits and
     * no area code is known. With "555", "+15551234567" gives "1234567", "5551234567",
     * "15551234567".
     */
    private static String[] getFormatedNumbers(String number) {
        String formatedToPlus = "";
        String formatedToArea = "";

        if (isCountryNumberWithPlus(number)) {
            number = number.substring(1);
        }

        if (number.matches(REGEX_FOR_ONLY_NUMBERS)) {
            number = number.replaceAll(REGEX_FOR_FORMAT_NUMBER_WITHOUT_PLUS, "");
            int numberLength = number.length();
            String areaCode = getAreaCode();

            // A local number gets the area code and then a 1 in front, e.g. "1234567" with "555"
            // gives "5551234567" and "15551234567".
            if (numberLength == LOCAL_NUMBER_LENGTH && !TextUtils.isEmpty(areaCode)) {
                formatedToArea = areaCode + number;
                formatedToPlus = "1" + formatedToArea;
            } else if (numberLength == AREA_NUMBER_LENGTH) {
                formatedToArea = number;
                formatedToPlus = "1" + number;
                // replaceFirst reads the area code as a pattern, which for a run of digits matches
                // that same text.
                if (!TextUtils.isEmpty(areaCode) && number.startsWith(areaCode)) {
                    number = number.replaceFirst(areaCode, "");
                }
            } else if (numberLength == COUNTRY_NUMBER_LENGTH) {
                formatedToPlus = number;
                formatedToArea = number.substring(1);
                // The area code is tested against the number without its first digit, since an
                // 11-digit number starts with the country digit.
                if (!TextUtils.isEmpty(areaCode) && formatedToArea.startsWith(areaCode)) {
                    number = formatedToArea.replaceFirst(areaCode, "");
                }
            }
        }

        String[] numbers = new String[3];
        numbers[0] = number;
        numbers[1] = formatedToArea;
        numbers[2] = formatedToPlus;

        return numbers;
    }
}
