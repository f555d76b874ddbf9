/*
 * Robolectric tests of the ordering flow: the cart tab, sending an order to the library's server,
 * the orders journal, cloud messages that land in that journal, and device registration. App
 * starts ReadersRoom and picks tabs by index (4 is the cart, 5 the journal), and App.waitFor polls
 * for results that arrive asynchronously. DBClient is used directly to seed and read the cart and
 * the journal. Local HTTP servers answer the order requests. The tests share the latest-toast
 * record, and the DevIdPref preferences where the registration id is kept.
 */
package ua.zp.zounb.readersroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import library.LibraryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    private static final String SENT = "Ваш заказ отправлен";
    private static final String FAILED = "Ошибка при отправке запроса";
    /**
     * All DBClient instances and preference reads in these tests use the application context, so
     * they see the same database the activities use.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences ids = context.getSharedPreferences("DevIdPref", Context.MODE_PRIVATE);

    @Test
    public void sentOrderGoesToTheJournalWithTheServersNumberAndTheCartEmpties() throws Exception {
        LibraryServer server = App.server();
        fillCart();
        ReadersRoom rr = App.start();
        // The order carries the device id, so sending must wait until registration has stored it
        // under registration_id.
        App.waitFor("registration", () -> ids.contains("registration_id"));
        Basket basket = App.tab(rr, 4);
        // The number is set on the cart activity's telephony service, and the assertion on the
        // sent phone_num field checks that this number is what goes out.
        shadowOf((TelephonyManager) basket.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+380610000001");
        // The empty-cart image is hidden while the cart holds books.
        assertEquals(View.GONE, basket.findViewById(R.id.cartImg).getVisibility());
        AlertDialog dialog = openOrderDialog(basket);
        // With a SIM present the free-text contact field stays hidden, and the line number is sent
        // instead.
        assertEquals(View.GONE, dialog.findViewById(R.id.feedback_text).getVisibility());
        ((TextView) dialog.findViewById(R.id.nameBox)).setText("Иван Петров");
        ((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(2026, 11, 24);
        dialog.findViewById(R.id.sendBtn).performClick();
        // Sending runs off the main thread, so the test polls until the success toast appears.
        App.waitFor("order", () -> SENT.equals(ShadowToast.getTextOfLatestToast()));
        // The recorded orders are read only after the server has stopped.
        server.stop();

        String order = server.orders().get(0);
        for (String part : new String[] {"<name>Война и мир</name>", "<pages>1300 с.</pages>", "<doctype>1</doctype>",
                "<name>Вишнёвый сад</name>", "<order_name>Иван Петров</order_name>", "<date>24-12-2026</date>",
                "<device_id>" + ids.getString("registration_id", null) + "</device_id>",
                "<phone_num>+380610000001</phone_num>"}) {
            // The whole order body is the failure message, so a missing element shows what was
            // actually sent.
            assertTrue(order, order.contains(part));
        }
        // A confirmed order empties the cart in the database and switches the view to its empty
        // state.
        assertEquals(0, cart().size());
        assertEquals(View.VISIBLE, basket.findViewById(R.id.cartImg).getVisibility());
        assertEquals(View.GONE, basket.findViewById(R.id.basket_btns_cont).getVisibility());
        OrdersJournal journal = App.tab(rr, 5);
        // The journal row is built as number, colon, message by journalRow, and the number is the
        // one the server answered.
        assertEquals("1: Спасибо за вашу заявку. В ближайшее время Ваш заказ будет обработан.", journalRow(journal, 0));
    }

    @Test
    public void withoutSimCardNameAndContactAreRequiredAndTheContactIsSent() throws Exception {
        LibraryServer server = App.server();
        // The SIM state is set on the application's telephony service before start, so the order
        // dialog opened later sees no SIM.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        fillCart();
        Basket basket = App.tab(App.start(), 4);
        AlertDialog dialog = openOrderDialog(basket);
        // Without a SIM the dialog shows the contact section.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.feedback_header).getVisibility());
        dialog.findViewById(R.id.sendBtn).performClick();
        // An empty name is rejected first, before the contact is checked.
        assertEquals("Укажите имя", ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.nameBox)).setText("Иван");
        dialog.findViewById(R.id.sendBtn).performClick();
        assertEquals("Укажите контактные данные", ShadowToast.getTextOfLatestToast());
        // A rejected send leaves the dialog open so the user can fill in the missing field.
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.feedback_text)).setText("ivan@mail.example");
        dialog.findViewById(R.id.sendBtn).performClick();
        App.waitFor("order", () -> SENT.equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
        // Without a SIM the typed contact text is sent in the phone_num field.
        assertTrue(server.orders().get(0).contains("<phone_num>ivan@mail.example</phone_num>"));
    }

    @Test
    public void refusedOrUnreachableOrderKeepsTheCartAndSaysSo() throws Exception {
        // A latch of zero lets the handler answer at once, and the reply -1 stands for a refused
        // order.
        HttpServer refusing = answering("-1", new CountDownLatch(0));
        fillCart();
        ReadersRoom rr = App.start();
        // The first pass has a server that refuses the order; the second has no server listening,
        // so the connection fails. Both must end in the same failure toast.
        for (boolean serverUp : new boolean[] {true, false}) {
            // Bound to the same loopback port in both passes, so stopping it after the first pass
            // leaves nothing to answer in the second.
            if (serverUp) refusing.start();
            Basket basket = App.tab(rr, 4);
            AlertDialog dialog = openOrderDialog(basket);
            ((TextView) dialog.findViewById(R.id.nameBox)).setText("Иван");
            dialog.findViewById(R.id.sendBtn).performClick();
            App.waitFor("answer", () -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
            if (serverUp) refusing.stop(0);
            // Without a reset, the second pass's wait would match the first pass's toast at once.
            ShadowToast.reset();
            // A failed send keeps both books in the cart and the order buttons visible.
            assertEquals(2, cart().size());
            assertEquals(View.VISIBLE, basket.findViewById(R.id.basket_btns_cont).getVisibility());
        }
        // Neither failure adds a journal entry.
        assertEquals(0, ((ListView) App.<OrdersJournal>tab(rr, 5).findViewById(R.id.journal_list)).getCount());
    }

    @Test
    public void rotationWhileSendingHandsTheProgressAndTheAnswerToTheNewCart() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The server holds its answer until the latch is released, so the send is still running
        // when the activity is recreated.
        HttpServer held = answering("7", release);
        held.start();
        fillCart();
        AlertDialog dialog = openOrderDialog(App.tab(App.start(), 4));
        ((TextView) dialog.findViewById(R.id.nameBox)).setText("Иван");
        dialog.findViewById(R.id.sendBtn).performClick();
        // Recreate tears down and rebuilds the activities while the request is in flight.
        App.controller.recreate();
        Basket basket = (Basket) App.controller.get().getCurrentActivity();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog now showing is bound to the new cart activity, not the destroyed
        // one.
        assertSame(basket, ((ContextWrapper) progress.getContext()).getBaseContext());
        release.countDown();
        App.waitFor("order", () -> SENT.equals(ShadowToast.getTextOfLatestToast()));
        held.stop(0);
        // The answer reaches the new cart, which dismisses the progress dialog and empties the
        // cart view.
        assertFalse(progress.isShowing());
        assertEquals(0, cart().size());
        assertEquals(View.VISIBLE, basket.findViewById(R.id.cartImg).getVisibility());
    }

    @Test
    public void cartUntickTakesABookOutAndClearEmptiesIt() {
        // Started with an empty cart: the empty image is visible, the order buttons hidden, and a
        // toast says so.
        Basket basket = App.tab(App.start(), 4);
        assertEquals(View.VISIBLE, basket.findViewById(R.id.cartImg).getVisibility());
        assertEquals(View.GONE, basket.findViewById(R.id.basket_btns_cont).getVisibility());
        assertEquals("Корзина пуста", ShadowToast.getTextOfLatestToast());

        fillCart();
        // The app is started again so the cart tab loads the books just written to the database.
        basket = App.tab(App.start(), 4);
        ListView list = basket.findViewById(R.id.basketList);
        // The row view is built through the adapter with no recycled view, so it reflects the
        // cart's first book as added by fillCart.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Толстой Л. Н.", ((TextView) row.findViewById(R.id.authorName)).getText().toString());
        CheckBox tick = row.findViewById(R.id.basketChk);
        assertTrue(tick.isChecked());
        // Unticking removes that book from the database at once, leaving the second book as the
        // only entry.
        tick.setChecked(false);
        assertEquals("Вишнёвый сад", cart().get(0).name);
        // The clear button empties the cart and switches the view to its empty state.
        basket.findViewById(R.id.truncateBtn).performClick();
        assertEquals(0, cart().size());
        assertEquals(View.VISIBLE, basket.findViewById(R.id.cartImg).getVisibility());
        assertEquals(View.GONE, basket.findViewById(R.id.basket_btns_cont).getVisibility());
    }

    @Test
    public void journalListsOrdersAndClearEmptiesItAndHidesItself() {
        ReadersRoom rr = App.start();
        OrdersJournal journal = App.tab(rr, 5);
        View clear = journal.findViewById(R.id.truncate_journal_btn);
        // An empty journal hides its clear button and shows a toast.
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals("Журнал заказов пуст", ShadowToast.getTextOfLatestToast());

        DBClient db = new DBClient(context);
        db.open();
        // Entries are written straight to the database while the journal tab already exists.
        db.addMsgToJournal(3, "Заказ принят");
        db.addMsgToJournal(4, "Заказ готов");
        // Leaving the tab and coming back reloads the list; the assertSame shows it is the same
        // activity, not a new one.
        App.tab(rr, 0);
        assertSame(journal, App.tab(rr, 5));
        // Row 1 is the second entry added, so the list keeps insertion order.
        assertEquals("4: Заказ готов", journalRow(journal, 1));
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        // Clearing empties the list and hides the clear button again.
        assertEquals(0, ((ListView) journal.findViewById(R.id.journal_list)).getCount());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void cloudMessageNotifiesAndItsTapOpensTheJournalTabWithTheOrder() {
        App.start();
        assertEquals(0, journalCount());
        // The broadcast is a cloud message aimed at this package, with the text and order number
        // as extras.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
                .putExtra("message", "Заказ 17 готов к выдаче").putExtra("order_num", "17");
        context.sendBroadcast(message);
        // Idling delivers the broadcast, whose receiver starts GcmIntentService and takes a wake
        // lock.
        App.idle();
        Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, work).create().get();
        // Handling the intent directly releases the wake lock and posts the notification under
        // GcmIntentService.NOTIFICATION_ID.
        service.onHandleIntent(work);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification note = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Уведомление от библиотеки Example", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Заказ 17 готов к выдаче", note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Заказ 17 готов к выдаче", note.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The notification clears itself when tapped.
        assertTrue((note.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // Starting the app with the notification's saved intent opens the journal tab, where the
        // message is already stored under order 17.
        ReadersRoom rr = App.start(shadowOf(note.contentIntent).getSavedIntent());
        assertEquals(5, rr.tabHost.getCurrentTab());
        assertEquals("17: Заказ 17 готов к выдаче", journalRow((OrdersJournal) rr.getCurrentActivity(), 0));
    }

    @Test
    public void registrationIsStoredWithTheVersionAndRenewedForAnotherVersion() {
        // The first call starts registration in the background, and the test then polls for the
        // stored id.
        new CloudMessager(context).getDeviceId();
        App.waitFor("registration", () -> ids.contains("registration_id"));
        String id = ids.getString("registration_id", null);
        // Once an id is stored, the next call returns it unchanged.
        assertEquals(id, new CloudMessager(context).getDeviceId());

        // An id stored by an earlier version of the app is dropped and registration runs again.
        ids.edit().putInt("appVersion", ids.getInt("appVersion", 0) - 1).commit();
        new CloudMessager(context).getDeviceId();
        // The stored id is the default, so a briefly missing key does not count as a new id; only
        // a different stored value ends the wait.
        App.waitFor("new registration", () -> !id.equals(ids.getString("registration_id", id)));
        assertEquals(ids.getString("registration_id", null), new CloudMessager(context).getDeviceId());
    }

    /** A stand-in for the library's server that answers every request with reply once release opens. */
    private static HttpServer answering(String reply, CountDownLatch release) throws Exception {
        // Bound to loopback port 80, so only one such server can be bound at a time.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", ex -> {
            try {
                // Each request blocks here until the test opens the latch.
                release.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the reply is still sent.
                Thread.currentThread().interrupt();
            }
            // The length given is the character count, which matches the byte count for the ASCII
            // digit replies these tests use.
            ex.sendResponseHeaders(200, reply.length());
            ex.getResponseBody().write(reply.getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        return server;
    }

    /**
     * Writes the same two books on each call, so the first added is row 0 of the cart.
     */
    private void fillCart() {
        DBClient db = new DBClient(context);
        db.open();
        db.addOrder(new Book("2007", "84(2Рос=Рус)1", "Т52", "Война и мир", "Толстой Л. Н.", "Москва", "АСТ", "2010", "1300 с.", "1"));
        db.addOrder(new Book("2002", "83.3(2Рос=Рус)1", "Ч-49", "Вишнёвый сад", "Чехов А. П.", "Москва", "Эксмо", "2012", "128 с.", "1"));
    }

    /**
     * Clicking the send-order button opens the order dialog, taken as the latest dialog
     * Robolectric recorded.
     */
    private static AlertDialog openOrderDialog(Basket basket) {
        basket.findViewById(R.id.sendOrder).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Reads the cart from the database, not from an activity, so it shows what was actually
     * stored.
     */
    private java.util.ArrayList<Book> cart() {
        DBClient db = new DBClient(context);
        db.open();
        return db.getOrders();
    }

    private int journalCount() {
        DBClient db = new DBClient(context);
        db.open();
        return db.getAllJournal().getCount();
    }

    /**
     * Builds the row view through the adapter with no recycled view and joins the order number and
     * message as number, colon, message.
     */
    private static String journalRow(OrdersJournal journal, int position) {
        ListView list = journal.findViewById(R.id.journal_list);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.order_num)).getText() + ": " + ((TextView) row.findViewById(R.id.order_message)).getText();
    }
}
