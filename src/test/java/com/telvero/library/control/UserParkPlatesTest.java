/*
 * Opens the park screen's plate selection after signing in, then checks two things: adding a
 * plate, which the stub server stores normalized and the list offers for the parking, and deleting
 * a plate after its confirmation dialog.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvero.library.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppDriver;
import stub.server.CityData;

/** The plates of the park screen: added on the server and chosen for the parking, or deleted. */
@RunWith(RobolectricTestRunner.class)
public class UserParkPlatesTest {

    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * The signed-in stub user whose server-side plate list the assertions read.
     */
    private CityData.User user;

    @Before
    public void openThePlates() throws Exception {
        user = app.server.service().data.users.get(0);
        app.signIn();
        app.tapText(app.context.getString(R.string.uld_menu_parking));
        app.tap(R.id.select_plate_number);
        app.waitFor(UserParkSelectPlateFragment.class);
    }

    @Test
    public void aNewPlateIsAddedAndChosenForTheParking() {
        app.tap(R.id.add_new_plate);
        app.waitFor(UserParkInsplateFragment.class);
        // Confirming with an empty number field stays on the screen and shows the field-is-empty
        // toast.
        app.tap(R.id.btn_confirm);
        assertEquals(app.context.getString(R.string.field_is_empty), app.toast());

        app.type(R.id.edit_number, "9876-xyz");
        app.tap(R.id.btn_confirm);
        app.waitFor(UserParkSelectPlateFragment.class);
        // The typed "9876-xyz" reaches the server as "9876XYZ", with the hyphen dropped and the
        // letters upper-cased.
        assertTrue(user.plates.contains("9876XYZ"));

        app.tapText("9876XYZ");
        app.waitFor(UserParkFragment.class);
        assertEquals("9876XYZ", app.text(R.id.plate_value));
    }

    @Test
    public void aPlateIsDeletedOnceConfirmed() {
        app.tap(R.id.remove_plate_number);
        // In this dialog button2 is the one that carries out the deletion; the wait covers the
        // server request before both the stub's list and the screen are checked.
        app.tap(android.R.id.button2);
        app.waitFor("the deletion", () -> !app.busy());
        assertFalse(user.plates.contains("1234ABC"));
        assertFalse(app.texts().contains("1234ABC"));
    }
}
