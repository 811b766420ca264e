package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvero.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityDrawerTest {

    @Test
    public void slideMenuListsTheSixEntriesWithTitleAndIcon() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        String[] titles = activity.getResources().getStringArray(R.array.nav_drawer_items);

        ListAdapter adapter = drawer.getAdapter();
        assertEquals(6, titles.length);
        assertEquals(6, adapter.getCount());
        for (int i = 0; i < titles.length; i++) {
            View row = adapter.getView(i, null, drawer);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.drawer_item_title)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.drawer_item_icon)).getDrawable());
        }
    }
}
