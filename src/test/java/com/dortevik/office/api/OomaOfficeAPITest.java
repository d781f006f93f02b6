/*
 * Calls the API client against a local ApiServer without any screen. Login takes two calls,
 * authPhase1 and then authPhase2 with number, password and extension. The extension directory and
 * the voicemail calls need the token that the second phase yields. ExtensionHelper is released
 * before each test so a directory cached by an earlier test cannot hide a missing token.
 */
package com.dortevik.office.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.models.voicemail.Message;
import com.dortevik.office.services.AppPreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OomaOfficeAPITest {

    private ApiServer mServer;
    private OomaOfficeAPI mApi;

    @Before
    public void startServer() throws Exception {
        mServer = ApiServer.start(0);
        AppPreferenceManager.getInstance().initWithContext(RuntimeEnvironment.getApplication());
        mApi = OomaOfficeAPI.getInstance();
        mApi.setOomaUri("http://127.0.0.1:" + mServer.getPort());
        ExtensionHelper.release();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    private void login() throws Exception {
        mApi.authPhase1();
        mApi.authPhase2("6505550100", "office101pass", "101");
    }

    @Test
    public void directoryNeedsTheTokenOfALogin() throws Exception {
        mApi.authPhase1();
        // After only the first phase there is no token yet, so the directory lookup gives an empty
        // name.
        assertEquals("", ExtensionHelper.getExtensionNameByNumber("102"));

        login();
        assertEquals("Ben Sales", ExtensionHelper.getExtensionNameByNumber("102"));
        // The fourth directory entry must not count as a user extension.
        assertFalse(ExtensionHelper.isUserType(ExtensionHelper.getExtensions().get(3)));
    }

    @Test
    public void voicemailIsPagedPlayedMarkedAndDeleted() throws Exception {
        login();
        List<Message> messages = VmHolder.getInstance().updateVoiceMails();
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).isIsNew());
        // The first page already holds both messages, so asking for the next page returns none.
        assertEquals(0, VmHolder.getInstance().loadNextVoicemails().size());

        // The player gets the url without its token, as VoicemailVisibleData leaves it.
        String url = messages.get(0).getUrl();
        // The test relies on the url carrying "?access_token": indexOf would give -1 and substring
        // would throw otherwise. The token-free url is then exchanged for a playable one.
        String audioUrl = mApi.getVoicemailMp3(url.substring(0, url.indexOf("?access_token"))).getUrl();
        InputStream audio = new URL(audioUrl).openStream();
        // The first byte read back shows that the returned url serves the stored audio.
        assertEquals('R', audio.read());
        audio.close();

        mApi.markAsRead(messages.get(0).getId(), true);
        mApi.deleteVoicemail(messages.get(1).getId());
        // After the first message is marked heard and the second deleted, a refresh shows a single
        // message that is no longer new.
        messages = VmHolder.getInstance().updateVoiceMails();
        assertEquals(1, messages.size());
        assertFalse(messages.get(0).isIsNew());
    }
}
