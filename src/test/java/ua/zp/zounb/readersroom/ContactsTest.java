/*
 * Checks the contacts tab, tab 0, and its reset menu. The call button depends on a ready SIM and
 * reports a failed call, the Skype button appears only when the Skype call intent resolves, and
 * the route button hands the library's place to PathMap. Reset must delete the database file while
 * later opens recreate its tables. Each test starts ReadersRoom through App and reads started
 * activities from the shadow application.
 */
package ua.zp.zounb.readersroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * The shadow application records each started activity; getNextStartedActivity hands them out
     * one at a time in start order.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Test
    public void callButtonDialsTheLibraryAndSaysWhenItCannot() {
        Contacts contacts = App.tab(App.start(), 0);
        View call = contacts.findViewById(R.id.call_img);
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        Intent dial = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:0610000000", dial.getDataString());

        // checkActivities(true) makes starting an activity with no resolving component fail, so
        // the second click takes the error path and shows the toast.
        app.checkActivities(true);
        call.performClick();
        assertEquals("Ошибка вызова", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callButtonStaysHiddenWithoutSimCard() {
        Context context = RuntimeEnvironment.getApplication();
        // The SIM state is set before the app starts because the contacts screen decides the call
        // button's visibility when it is built.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        Contacts contacts = App.tab(App.start(), 0);
        assertEquals(View.GONE, contacts.findViewById(R.id.call_img).getVisibility());
    }

    @Test
    public void skypeButtonShowsOnlyWithSkypeAndStartsItsCall() {
        assertEquals(View.GONE, App.tab(App.start(), 0).findViewById(R.id.skype_call).getVisibility());

        ComponentName skype = new ComponentName("com.skype.raider", "com.skype.raider.Main");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = skype.getPackageName();
        info.activityInfo.name = skype.getClassName();
        // Resolve info is registered for exactly this action, data and component, so only that
        // intent resolves; a new ReadersRoom is then started so the contacts screen checks again
        // and shows the button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.parse("tel:library_example")).setComponent(skype), info);
        View button = App.tab(App.start(), 0).findViewById(R.id.skype_call);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent call = app.getNextStartedActivity();
        assertEquals(skype, call.getComponent());
        assertEquals("tel:library_example", call.getDataString());
    }

    @Test
    public void routeButtonShowsTheLibraryOnTheMap() {
        Contacts contacts = App.tab(App.start(), 0);
        contacts.findViewById(R.id.pathBtn).performClick();
        Intent route = app.getNextStartedActivity();
        assertEquals(PathMap.class.getName(), route.getComponent().getClassName());

        // The captured intent is fed to a real PathMap, so the lat and lng extras travel from
        // Contacts to the map; a delta of 0 requires the exact values.
        PathMap pathMap = Robolectric.buildActivity(PathMap.class, route).setup().get();
        GoogleMap map = ((MapFragment) pathMap.getFragmentManager().findFragmentById(R.id.map)).getMap();
        Marker marker = map.getMarkers().get(0);
        assertEquals(47.826273, marker.getPosition().latitude, 0);
        assertEquals(35.166770, marker.getPosition().longitude, 0);
        assertEquals(marker.getPosition(), map.getCameraPosition().target);
    }

    @Test
    public void resetDeletesTheDatabaseAndTheTablesComeBackOnTheNextOpen() {
        ReadersRoom rr = App.start();
        DBClient db = new DBClient(rr);
        db.open();
        // Writing a journal row makes sure the database file exists before the reset.
        db.addMsgToJournal(7, "принят");
        assertTrue(rr.getDatabasePath("readers_room").exists());

        Contacts contacts = App.tab(rr, 0);
        shadowOf(contacts).clickMenuItem(R.id.reset_all);
        assertFalse(rr.getDatabasePath("readers_room").exists());

        // After the reset the journal tab shows no rows, and a new DBClient can write again, so
        // tables come back on the next open; the count of 1 shows the earlier row is gone.
        OrdersJournal journal = App.tab(rr, 5);
        assertEquals(0, ((android.widget.ListView) journal.findViewById(R.id.journal_list)).getCount());
        db = new DBClient(rr);
        db.open();
        db.addMsgToJournal(8, "принят");
        assertEquals(1, db.getAllJournal().getCount());
    }
}
