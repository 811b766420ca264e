/*
 * Exercises the history screen's two lists and its delete action. Operations are created through
 * server calls rather than the UI. The screen is opened by its label or from the drawer. Deletion
 * goes through the contextual action mode that a checked row opens, and each deletion is then
 * confirmed by querying the server's operation list.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.telvero.library.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppDriver;

/** The history screen: current and past operations, and hiding one. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Checking the row is what opens the action mode, so mActionMode is read only after it; the
     * delete item is then run on that mode's menu without a tap.
     */
    private void deleteRow(HistoryFragment history, ListView list, int position) {
        list.setItemChecked(position, true);
        history.mActionMode.getMenu().performIdentifierAction(R.id.deleteHistoryOperation, 0);
    }

    @Test
    public void historyShowsCurrentAndPastOperationsAndHidesTheDeletedOne() {
        app.signIn();
        app.parkOnServer("1234ABC", 1, 1, 11, 15);
        app.serverCall("QueryFinePaymentQuantityJSON", "f", "1000011", "cityID", 300001);
        app.serverCall("ConfirmFinePaymentJSON", "f", "1000011", "q", 4000, "cityID", 300001);

        app.tapText("History");
        HistoryFragment history = app.waitFor(HistoryFragment.class);
        ListView list = app.view(R.id.hs_operations_list);
        // The current list at first holds only the running parking, and it fills only after the
        // adapter is set.
        app.waitFor("the running parking", () -> list.getAdapter() != null && list.getCount() == 1);
        assertTrue(app.texts().toString(), app.texts().contains("1234ABC"));

        // Switches to the past list, where the paid fine shows by its number.
        app.tap(R.id.hs_rbutton_history);
        app.waitFor("the paid fine", () -> app.texts().contains("1000011"));

        deleteRow(history, list, 0);
        app.waitFor("the row to go", () -> list.getCount() == 0);
        // The server's list for type 2 is empty afterwards, so the hidden row was hidden on the
        // server too, not only on screen.
        assertEquals(0, app.serverCall("QueryOperationListJSON", "typeoflist", 2)
                .getAsJsonObject("useropers").getAsJsonArray("userope").size());
    }

    @Test
    public void deletingTheSecondOfTwoRowsHidesThatOperationOnly() {
        app.signIn();
        int parking = app.parkOnServer("1234ABC", 1, 1, 11, 15);
        int extension = app.parkOnServer("1234ABC", 1, 1, 11, 15);

        app.choose(R.id.left_drawer, 2);
        HistoryFragment history = app.waitFor(HistoryFragment.class);
        ListView list = app.view(R.id.hs_operations_list);
        app.waitFor("the parking and its extension", () -> list.getAdapter() != null && list.getCount() == 2);
        // The older operation sits at position 1, so the list puts the newest first.
        assertEquals(parking, history.mOperationsAdapter.getItem(1).id);

        deleteRow(history, list, 1);
        app.waitFor("the row to go", () -> list.getCount() == 1);
        // With the parking gone, the extension moves up to position 0.
        assertEquals(extension, history.mOperationsAdapter.getItem(0).id);
        assertEquals(extension, app.serverCall("QueryOperationListJSON", "typeoflist", 1)
                .getAsJsonObject("useropers").getAsJsonArray("userope").get(0).getAsJsonObject().get("id").getAsInt());
    }
}
