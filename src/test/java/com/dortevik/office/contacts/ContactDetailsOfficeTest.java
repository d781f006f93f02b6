package com.dortevik.office.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dortevik.office.HomeTestHost;
import com.dortevik.office.R;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.incall.NewOomaCallActivity;
import com.dortevik.office.models.ContactDetail;
import com.dortevik.office.sip.api.SipCallSession;
import com.dortevik.office.sip.service.SipService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailsOfficeTest {

    private ApiServer mServer;

    @After
    public void logout() {
        HomeTestHost.logout(mServer);
    }

    @Test
    public void tappingTheContactsPhoneRowCallsIt() throws Exception {
        HomeTestHost.deviceContacts("1|Ann Lee|ann-key|(650) 555-1201");
        mServer = HomeTestHost.loginWithSip();
        // As the contacts list hands it over: id, name and lookup key, no numbers
        ContactDetail ann = new ContactDetail();
        ann.setId(1);
        ann.setName("Ann Lee");
        ann.setLookUpKey("ann-key");
        Application app = RuntimeEnvironment.getApplication();
        ContactDetailsOffice details = Robolectric.buildActivity(ContactDetailsOffice.class,
                new Intent(app, ContactDetailsOffice.class).putExtra(ContactsFragment.CONTACT_EXTRA, ann)).setup().get();
        ListView list = (ListView) details.findViewById(R.id.contact_number_list);
        HomeTestHost.idleUntil(() -> list.getHeaderViewsCount() == 1);

        ViewGroup header = (ViewGroup) list.getAdapter().getView(0, null, list);
        header.getChildAt(0).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(NewOomaCallActivity.class.getName(), call.getComponent().getClassName());
        SipCallSession session = call.getParcelableExtra(SipService.EXTRA_CALL_INFO);
        assertEquals("<sip:6505551201@127.0.0.1>", session.getRemoteContact());
    }
}
