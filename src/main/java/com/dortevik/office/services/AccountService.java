/*
 * Keeps the signed-in account's state in a process-wide singleton and runs the login flow. That
 * flow has two auth phases, then fetches or creates the mobile device record for the extension. It
 * saves the device's SIP credentials as a local account, then checks locally stored terms
 * acceptance to choose the result state. Only login sets the direct and extension numbers, so
 * setMobile and loadDirectNumbers depend on a login that got past the device check.
 */
package com.dortevik.office.services;

import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.api.RequestResult;
import com.dortevik.office.api.RequestResult.RequestState;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.models.auth.AuthPhase1;
import com.dortevik.office.models.auth.AuthPhase2;
import com.dortevik.office.models.device.Device;
import com.dortevik.office.models.device.Mobile;
import com.dortevik.office.models.numbers.Assignment;
import com.dortevik.office.models.numbers.NumbersList;
import com.dortevik.office.models.numbers.PhoneNumbers;
import com.dortevik.office.network.exceptions.Network401Exception;
import com.dortevik.office.network.exceptions.Network503Exception;
import com.dortevik.office.network.exceptions.NetworkException;
import com.dortevik.office.sip.api.SipProfile;
import com.dortevik.office.utilities.OomaLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AccountService {

    private static AccountService mInstance;

    private static final String MOBILE_TYPE = "mobile";

    /**
     * Used as the SIP domain only when the API reports production; otherwise the domain passed on
     * is null.
     */
    private static final String PRODUCTION_SIP = "smb.oomamobile.com";

    private Mobile mMobile;
	private String mDirectNumber;
    private String mExtensionNumber;
    private String mExtensionName;
    private SipProfile mSipProfile;
    /**
     * Starts true and stays true until login finds some acceptance or setTCAccepted is called.
     */
    private boolean mIsTCNeverAccepted = true;

    private AccountService() {
        mSipProfile = new SipProfile();
    }

    public static AccountService getInstance() {
        if (mInstance == null) {
            mInstance = new AccountService();
        }
        return mInstance;
    }

    /**
     * Resets only the SIP profile and the extension name. The mobile, both numbers and the terms
     * flag keep their values.
     */
    public void release() {
        mSipProfile = new SipProfile();
        mExtensionName = null;
    }

    public SipProfile getSipProfile() {
        return mSipProfile;
    }

    public String getDirectNumber() { return mDirectNumber; }

    public String getExtensionNumber() {
        return mExtensionNumber;
    }

    public String getExtensionName() {
        return mExtensionName;
    }

    public void setExtensionName(String extensionName) {
        mExtensionName = extensionName;
    }

    /**
     * The profile built by the database layer is stored first, then its id is set to the value
     * that addAccount returns.
     */
    private void saveSipProfile(String login, String password, String realm, String domain) {
        mSipProfile = DatabaseManager.getInstance().buildSipProfile(login, password, realm, domain);
        mSipProfile.id = DatabaseManager.getInstance().addAccount(mSipProfile);
    }


    public RequestResult login(String username, String password, String extension) {
        RequestResult result;
        AuthPhase2 phase2Res = null;
        Mobile mobileRes = null;

        OomaLog.v("Username: " +username);


        OomaOfficeAPI api = OomaOfficeAPI.getInstance();

        

        // Each network step maps failures to states: 503 gives MAINTENANCE with the server
        // message, and other network or IO errors give NO_CONNECTION. The 503 catch must come
        // before NetworkException because it is a subclass.
        AuthPhase1 phase1Res = null;
        try {
            phase1Res = api.authPhase1();
        } catch (Network503Exception e) {
            e.printStackTrace();
            return new RequestResult(RequestState.MAINTENANCE, e.getMessage());
        } catch (NetworkException e) {
            e.printStackTrace();
            return new RequestResult(RequestState.NO_CONNECTION);
        } catch (IOException e) {
            e.printStackTrace();
            return new RequestResult(RequestState.NO_CONNECTION);
        }

        // A null phase-one result skips phase two and leaves phase2Res null, so login ends as
        // FAILED.
        if (phase1Res != null) {
            try {
                phase2Res = api.authPhase2(username, password, extension);
            } catch (Network401Exception e) {
                e.printStackTrace();
                return new RequestResult(RequestState.FAILED);
            } catch (Network503Exception e) {
                e.printStackTrace();
                return new RequestResult(RequestState.MAINTENANCE, e.getMessage());
            } catch (NetworkException e) {
                e.printStackTrace();
                return new RequestResult(RequestState.NO_CONNECTION);
            } catch (IOException e) {
                e.printStackTrace();
                return new RequestResult(RequestState.NO_CONNECTION);
            }
        }

        if (phase2Res == null) {
            result = new RequestResult(RequestState.FAILED);
        } else {

            int ext;
            try {
                // Only network and IO exceptions are caught, so a non-numeric extension throws
                // NumberFormatException out of login.
                ext = Integer.parseInt(extension);

                mobileRes = api.getMobile(ext);

                // With no device on record, a default one (type mobile, both directions off, no
                // terms accepted) is sent and then fetched again to get the stored version.
                if (mobileRes == null || mobileRes.getDevice() == null) {
                    Mobile mobile = new Mobile();
                    mobile.setDevice(createDevice());
                    api.setMobile(mobile, ext);
                    mobileRes = api.getMobile(ext);
                }

            } catch (Network503Exception e) {
                e.printStackTrace();
                return new RequestResult(RequestState.MAINTENANCE, e.getMessage());
            } catch (NetworkException e) {
                e.printStackTrace();
                return new RequestResult(RequestState.FAILED);
            } catch (IOException e) {
                e.printStackTrace();
                return new RequestResult(RequestState.NO_CONNECTION);
            }

            if (mobileRes == null || mobileRes.getDevice() == null) {
                result = new RequestResult(RequestState.DEVICE_NOT_ADDED);
            } else {
                mMobile = mobileRes;
                Device dev = mobileRes.getDevice();

                String sipName = dev.getSip().getUsername();
                String sipPass = dev.getSip().getPassword();
                String sipRealm = dev.getSip().getRealm();

                mExtensionNumber = extension;
                mDirectNumber = username;

                String domain = null;

                if (OomaOfficeAPI.getInstance().isProduction()) {
                    domain = PRODUCTION_SIP;
                }

                // The profile is saved and mMobile set before the enabled check, so a DISABLED
                // result still leaves both in place.
                saveSipProfile(sipName, sipPass, sipRealm, domain);

                Boolean enabled = dev.isEnabled();

                // A null enabled value does not count as disabled; only an explicit false returns
                // DISABLED.
                if (enabled != null && !enabled) {
                    return new RequestResult(RequestState.DISABLED);
                } else {
                    DatabaseManager dbMan = DatabaseManager.getInstance();

                    boolean isInboundAccepted = dbMan.isTCAccepted(DatabaseManager.TC_TYPE_INBOUND);
                    boolean isOutboundAccepted = dbMan.isTCAccepted(DatabaseManager.TC_TYPE_OUTBOUND);
                    boolean is911Accepted = dbMan.isTCAccepted(DatabaseManager.TC_TYPE_911);

                    // True only when none of the three terms types is accepted in the local
                    // database.
                    mIsTCNeverAccepted = !isInboundAccepted && !isOutboundAccepted && !is911Accepted;

                    // Success only when at least one direction is enabled and the terms for every enabled direction are accepted
                    if (!mIsTCNeverAccepted && (dev.isInboundEnabled() || dev.isOutboundEnabled())
                            && (!dev.isInboundEnabled() || isInboundAccepted)
                            && (!dev.isOutboundEnabled() || isOutboundAccepted && is911Accepted)) {
                        // Example: inbound on, outbound off and inbound accepted gives SUCCESS.
                        // Outbound on, with outbound accepted but 911 not, gives RESET because
                        // outbound needs both.
                        result = new RequestResult(RequestState.SUCCESS);
                    }
                    else {
                        mIsTCNeverAccepted = true;
                        // Clears acceptance for the account of the profile saved above, since
                        // getInstance returns this same object.
                        DatabaseManager.getInstance().clearTCacceptance(getInstance().getSipProfile().acc_id);
                        result = new RequestResult(RequestState.RESET);
                    }
                }
            }

        }

        return result;
    }

    /**
     * Builds the placeholder device sent when none exists: type mobile, both directions off and
     * all three terms flags false.
     */
    private Device createDevice() {

        Device dev = new Device();
        //Mobile device type
        dev.setType(MOBILE_TYPE);
        //General switch mobile
        dev.setInboundEnabled(false);
        dev.setOutboundEnabled(false);
        //T&C
        dev.setInboundTcAccepted(false);
        dev.setOutboundTcAccepted(false);
        dev.set911TcAccepted(false);

        return dev;
    }

    public Mobile getMobile() {
        return mMobile;
    }

    /**
     * Returns false on any exception from the update or the refetch, and the exception is only
     * printed. mExtensionNumber is parsed outside the try, so without a prior login
     * NumberFormatException escapes.
     */
    public boolean setMobile(Mobile mobile) {
        boolean success = true;
        int extension = Integer.parseInt(mExtensionNumber);
        try {
            // This changes the caller's own Mobile object as well as the data sent.
            mobile.getDevice().enabled = null;
            OomaOfficeAPI.getInstance().updateMobile(mobile, extension);
            mMobile = OomaOfficeAPI.getInstance().getMobile(extension);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Needs a prior login for both numbers. The list starts with the direct number, then adds each
     * number assigned to this extension that differs from it.
     */
    public ArrayList<String> loadDirectNumbers() throws NetworkException, IOException {
        NumbersList numbersList = OomaOfficeAPI.getInstance().getNumbers();
        ArrayList<String> numbers = new ArrayList<String>();

        // An 11-character direct number loses its first character, so "15551234567" becomes
        // "5551234567". The comparison below still uses the full value.
        if (mDirectNumber.length() == 11) {
            numbers.add(mDirectNumber.substring(1));
        } else {
            numbers.add(mDirectNumber);
        }

        if (numbersList != null) {
            PhoneNumbers phoneNumbers = numbersList.getPhoneNumbers();
            if (phoneNumbers != null) {
                List<Assignment> assignments = phoneNumbers.getAssignments();
                if (assignments != null && !assignments.isEmpty()) {
                    for (Assignment assignment : assignments) {
                        // Assignments are matched on the extension string exactly as it was passed
                        // to login.
                        if (mExtensionNumber.equals(assignment.getExtension())) {
                            String phoneNumber = assignment.getPhoneNumber();
                            if (phoneNumber != null && !phoneNumber.equals(mDirectNumber)) {
                                numbers.add(assignment.getPhoneNumber());
                            }

                        }
                    }
                }
            }
        }

        return numbers;
    }

    public boolean isTCNeverBeenAccepted() {
        return mIsTCNeverAccepted;
    }

    public void setTCAccepted() {
        mIsTCNeverAccepted = false;
    }

}
