/*
 * Checks that SessionManager and UserLoginInformationSaver persist to SharedPreferences files that
 * survive a new process and hide their contents. It saves login data, the save flag, a city
 * selection and a signed-in session, then drops both singletons so the next calls reload from
 * disk. Every value read back is compared. The raw session and userLoginInformation XML is then
 * searched for plain values and key names.
 */
package com.telvero.privatelib.api.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telvero.privatelib.api.Session;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.IntegraApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    /** Drops a singleton, as a new process would, so the next call reads its file again. */
    private static void forgetInstance(Class<?> singleton) throws Exception {
        // Both classes keep their singleton in a static field named instance; clearing it by
        // reflection makes the next access build a new object from the stored files.
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static String prefsFile(Context context, String name) throws Exception {
        // SharedPreferences keeps each file as shared_prefs/name.xml under the app's data
        // directory; reading the raw bytes keeps the preferences API from decoding anything.
        File file = new File(context.getDataDir(), "shared_prefs/" + name + ".xml");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void signedInSessionAndLoginDataAreReadBackFromEncryptedFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // IntegraApp is given the application context, and every other value stays null, false or
        // zero.
        IntegraApp.setValues(context, null, null, null, null, null, null, null, null, null, null, null, null, null,
                false, false, 0, 0, null, null);

        UserLoginInformationSaver.getInstance().saveUserData("ana@example.com", "Secret-Pass-1");
        UserLoginInformationSaver.getInstance().setSaveInfo(true);
        UserLoginInformationSaver.getInstance().saveUserCitySelection(4711);
        SessionManager.single().signIn("ana@example.com", "Secret-Pass-1", "SESSION-0042");

        forgetInstance(SessionManager.class);
        forgetInstance(UserLoginInformationSaver.class);

        assertTrue(SessionManager.isSignedIn());
        Session session = SessionManager.session();
        assertEquals("ana@example.com", session.userName);
        assertEquals("Secret-Pass-1", session.userPassword);
        assertEquals("SESSION-0042", session.sessionId);
        UserLoginInformationSaver info = UserLoginInformationSaver.getInstance();
        assertEquals("ana@example.com", info.getCurrentUserLogin());
        assertEquals("Secret-Pass-1", info.getCurrentUserPass());
        assertTrue(info.getSaveInfo());
        assertEquals(4711, info.getSavedUserCitySelection());

        String stored = prefsFile(context, "session") + prefsFile(context, "userLoginInformation");
        // Neither plain values nor likely key names may appear anywhere in the two files' combined
        // text; a failure names the string that was found.
        for (String plain : new String[] {"ana@example", "Secret-Pass", "SESSION-0042", "4711", "userName",
                "userLogin", "userPass", "saving_enabled", "cityId", "prefs_version"}) {
            assertFalse(plain + " is stored in plain", stored.contains(plain));
        }
    }
}
