/*
 * Robolectric tests of ReadersRoom's start: its six labelled tabs, the first tab shown, and that a
 * tab activity runs inside the host. They also cover the dialogs it raises when there is no
 * connection, when the maps app is missing, or when Play services are missing or invalid.
 * App.install and removePackage set which packages the device has before start, and App.press
 * clicks a dialog button. Each check then looks at the effect, such as Wi-Fi state, the activity
 * started next, or whether the host is finishing.
 */
package ua.zp.zounb.readersroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ReadersRoomTest {

    @Test
    public void startShowsSixTabsWithContactsFirstAndNoDialog() {
        ReadersRoom rr = App.start();
        String[] labels = {"Контакты", "Новости", "Анонсы", "Каталог", "Корзина", "Журнал заказов"};
        // The tab count must match the six labels, checked in order.
        assertEquals(labels.length, rr.getTabWidget().getTabCount());
        for (int i = 0; i < labels.length; i++) {
            TextView label = rr.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabTextView);
            assertEquals(labels[i], label.getText().toString());
        }
        // The first tab's activity is the one shown after start.
        assertTrue(rr.getCurrentActivity() instanceof Contacts);
        // With the default start setup no warning dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ECataloguePre catalogue = App.tab(rr, 3);
        // Opening the catalogue tab creates its activity inside the host, so its parent is
        // ReadersRoom itself.
        assertSame(rr, catalogue.getParent());
        assertSame(rr.tabHost, catalogue.tH);
    }

    @Test
    public void noConnectionShowsInternetDialogWhoseButtonsActOnWifiRoamingAndExit() {
        ReadersRoom rr = App.start();
        WifiManager wifi = (WifiManager) rr.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off first so the positive button's effect can be seen.
        wifi.setWifiEnabled(false);
        // The broadcast reports a Wi-Fi network as disconnected, which makes the host raise the
        // internet dialog.
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                        NetworkInfo.State.DISCONNECTED));
        rr.sendBroadcast(lost);
        App.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Checker.INTERNET_DIALOG_MESSAGE, shadowOf(dialog).getMessage().toString());

        // The positive button turns Wi-Fi back on.
        App.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(wifi.isWifiEnabled());
        // The same broadcast is sent again to raise a fresh dialog for each button.
        rr.sendBroadcast(lost);
        App.idle();
        App.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // The neutral button opens the data roaming settings and leaves the app running.
        assertFalse(rr.isFinishing());
        rr.sendBroadcast(lost);
        App.idle();
        App.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // The negative button finishes the host activity.
        assertTrue(rr.isFinishing());
    }

    @Test
    public void missingMapsAppShowsMapsDialogThatOpensStorePageOrCloses() {
        // Each pass builds a fresh activity with Play services present and the maps app removed,
        // so only the maps check fails.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            App.install(App.PLAY_SERVICES, true);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(App.MAPS);
            ReadersRoom rr = Robolectric.buildActivity(ReadersRoom.class).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(Checker.MAPS_DIALOG_MESSAGE, shadowOf(dialog).getMessage().toString());
            App.press(dialog, button);
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (button == AlertDialog.BUTTON_POSITIVE) {
                // The positive button opens the maps app's store page; the negative starts
                // nothing. Both finish the activity.
                assertEquals("market://details?id=com.google.android.apps.maps", store.getDataString());
            } else {
                assertNull(store);
            }
            assertTrue(rr.isFinishing());
        }
    }

    @Test
    public void playServicesMissingOrInvalidShowTheirOwnDialogs() {
        // Maps is present but Play services are not, which gives a missing result the user can
        // mend, so the install dialog is shown.
        App.install(App.MAPS, true);
        ReadersRoom rr = Robolectric.buildActivity(ReadersRoom.class).setup().get();
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(CloudMessager.GOOGLE_PLAY_INSTALL_MSG, shadowOf(install).getMessage().toString());
        App.press(install, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.google.android.gms",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(rr.isFinishing());
        // A second start raises the same dialog, and its negative button finishes without opening
        // the store.
        rr = Robolectric.buildActivity(ReadersRoom.class).setup().get();
        App.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(rr.isFinishing());

        // Installed but not genuine: the stand-in answers a result the user cannot mend.
        App.install(App.PLAY_SERVICES, false);
        rr = Robolectric.buildActivity(ReadersRoom.class).setup().get();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(CloudMessager.GOOGLE_PLAY_ERROR_MSG, shadowOf(error).getMessage().toString());
        // The error dialog's positive button only finishes the activity.
        App.press(error, AlertDialog.BUTTON_POSITIVE);
        assertTrue(rr.isFinishing());
    }
}
