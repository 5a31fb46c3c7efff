/*
 * Signs in, switches the notifications screen into the home activity and waits until its list has
 * an adapter. It then renders every row through that adapter and joins each row's message and
 * amount text into one string. The test checks that exactly three unpaid fines appear, in the
 * server's order, each identified by its plate and its amount.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.NotificationsFragment;
import com.welreria.library.control.UserParkMapFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Job 15: the notifications list: the user's unpaid fines, as the server reports them. */
public class NotificationsTest extends AppRun {

    @Test
    public void unpaidFinesOfTheUsersPlatesAreListed() {
        HomeActivity activity = signIn("demo@example.com", "demo1234");
        waitForScreen(activity, UserParkMapFragment.class);
        // nothing in the app opens this screen: it is switched in as its callers would
        activity.switchFragment(new NotificationsFragment());
        ListView list = waitForScreen(activity, NotificationsFragment.class).getView().findViewById(R.id.list_notifications);
        // Reading getAdapter() before it is set would leave the loop below with a null adapter, so
        // the test waits for it first.
        waitFor(() -> list.getAdapter() != null);

        List<String> rows = new ArrayList<>();
        for (int n = 0; n < list.getAdapter().getCount(); n++) {
            // A null recycled view asks the adapter for a fresh row at each index, so the rows can
            // be read without the list having laid them out.
            android.view.View row = list.getAdapter().getView(n, null, list);
            rows.add(((TextView) row.findViewById(R.id.nt_ticket_message)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.nt_ticket_amount)).getText());
        }
        // fines 1001 (1234ABC, 40.00), 1003 (5678XYZ, 60.00), 1004 (5678XYZ, 200.00); 1002 is paid
        assertEquals(3, rows.size());
        // The joined rows are the failure message, so a mismatch shows every row at once;
        // comparing with true stands in for assertTrue.
        assertEquals(rows.toString(), true, rows.get(0).contains("1234ABC") && rows.get(0).contains("40.00"));
        assertEquals(rows.toString(), true, rows.get(1).contains("5678XYZ") && rows.get(1).contains("60.00"));
        assertEquals(rows.toString(), true, rows.get(2).contains("5678XYZ") && rows.get(2).contains("200.00"));
    }
}
