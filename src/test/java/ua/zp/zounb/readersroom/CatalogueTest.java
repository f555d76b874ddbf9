/*
 * Drives the catalogue tab end to end against a local LibraryServer. A search fills the form,
 * clicks the search button and captures the OrderBox intent the screen starts for a result. The
 * test then builds OrderBox from that intent itself and waits until its loading dialog closes.
 * Rows are always read through the list adapter's getView with no recycled view, so checks see
 * what the adapter builds from its own data. Cart contents are checked both directly through
 * DBClient and through the Basket tab after the result goes back to the catalogue.
 */
package ua.zp.zounb.readersroom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import library.LibraryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * Each test gets a fresh server, app and catalogue screen from openCatalogue, and stopServer
     * stops the server afterwards because every test starts its own on the same port.
     */
    private LibraryServer server;
    private ReadersRoom rr;
    private ECataloguePre catalogue;

    @Before
    public void openCatalogue() throws Exception {
        server = App.server();
        rr = App.start();
        // Tab 3 holds the catalogue; App.tab casts whatever activity the tab shows, so a wrong
        // index fails here with a ClassCastException.
        catalogue = App.tab(rr, 3);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void searchWithoutTitleOrAuthorOrWithABadYearSaysSoAndStartsNothing() {
        // The title is only spaces and the author is empty, so the search counts as having
        // neither, even though keyword and year are set; this failure shows the error dialog.
        fill("  ", "", "Толстой", "1950");
        catalogue.findViewById(R.id.searchBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(catalogue.getString(R.string.error), shadowOf(dialog).getTitle().toString());
        assertEquals(catalogue.getString(R.string.er_msg), shadowOf(dialog).getMessage().toString());
        assertEquals(catalogue.getString(R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // With a title present, the eleven-digit year fails the year check instead, and this
        // failure is reported as a toast rather than a dialog.
        fill("Война", "", "", "99999999999");
        catalogue.findViewById(R.id.searchBtn).performClick();
        assertEquals("Неверно указан год", ShadowToast.getTextOfLatestToast());
        // Neither rejected search may have started OrderBox or any other activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void clearEmptiesTheFieldsAndSpinnerShowsTypesWithIcons() {
        Spinner types = catalogue.findViewById(R.id.docTypes);
        // Positions 2 and 3 go through getView and getDropDownView respectively, so both paths of
        // SpinnerAdapter are shown to set the name and a left compound drawable, which is element
        // 0 of getCompoundDrawables.
        TextView shown = (TextView) types.getAdapter().getView(2, null, types);
        assertEquals("Компьютерный файл", shown.getText().toString());
        assertNotNull(shown.getCompoundDrawables()[0]);
        TextView dropDown = (TextView) types.getAdapter().getDropDownView(3, null, types);
        assertEquals("Не важно", dropDown.getText().toString());
        assertNotNull(dropDown.getCompoundDrawables()[0]);

        fill("Война", "Толстой", "мир", "2010");
        types.setSelection(3);
        catalogue.findViewById(R.id.clearBtn).performClick();
        for (int id : new int[] {R.id.bookBox, R.id.authorBox, R.id.keywordField, R.id.yearBox}) {
            assertEquals("", ((TextView) catalogue.findViewById(id)).getText().toString());
        }
        // Clear puts the spinner on position 1, not 0, so it resets to a fixed type rather than to
        // the first entry.
        assertEquals(1, types.getSelectedItemPosition());
    }

    @Test
    public void searchShowsTheFirstPageOfMatchesOrSaysNothingWasFound() {
        // search takes title, author, spinner position, year, keyword; note that fill takes
        // keyword before year.
        ShadowActivity.IntentForResult search = search("Полное собрание", "Толстой", 0, "", "");
        Intent criteria = search.intent;
        assertEquals(OrderBox.class.getName(), criteria.getComponent().getClassName());
        // Spinner position 0 is sent as doctype 1, so the extra is not the raw position; the
        // default of -5 makes a missing extra fail the check.
        assertEquals(1, criteria.getIntExtra("doctype", -5));
        // An empty year field is sent as -1.
        assertEquals(-1, criteria.getIntExtra("year", -5));
        // The first page holds 30 rows; the paging test shows the same query has 45 in all.
        OrderBox box = results(criteria, 30);
        View row = row(box, 0);
        assertEquals("Толстой Л. Н.", ((TextView) row.findViewById(R.id.authorName)).getText().toString());
        assertEquals("Полное собрание сочинений. Т. 1", ((TextView) row.findViewById(R.id.bookName)).getText().toString());

        // With no match, OrderBox loads an empty list and says so in a toast.
        results(search("Война", "", 2, "1950", "").intent, 0);
        assertEquals("По запросу ничего не найдено", ShadowToast.getTextOfLatestToast());
        // Lower-case title and author combined with a year and a keyword narrow the result to
        // exactly one row.
        results(search("война", "толстой", 0, "2010", "аст").intent, 1);
    }

    @Test
    public void forwardLoadsTheNextPageOnceAndBackAndForwardShowTheSameBooks() {
        OrderBox box = results(search("Полное собрание", "Толстой", 0, "", "").intent, 30);
        box.findViewById(R.id.forwardBtn).performClick();
        // Only the first forward needs a wait, because it loads page two in the background: 45
        // matches minus the 30 shown leave 15 rows.
        App.waitFor("second page", () -> list(box).getAdapter().getCount() == 15);
        assertArrayEquals(volumes(31, 45), names(box));
        box.findViewById(R.id.backwardBtn).performClick();
        // Back and the second forward are checked without waiting, so both pages stay held once
        // loaded.
        assertArrayEquals(volumes(1, 30), names(box));
        box.findViewById(R.id.forwardBtn).performClick();
        assertArrayEquals(volumes(31, 45), names(box));
        // Forward on the last page leaves volumes 31 to 45 in place even after the looper drains,
        // so it neither loads another page nor empties the list.
        box.findViewById(R.id.forwardBtn).performClick();
        App.idle();
        assertArrayEquals(volumes(31, 45), names(box));
    }

    @Test
    public void ticksPutBooksInTheCartWithAllFieldsAndSurvivePaging() {
        OrderBox box = results(search("Полное собрание", "Толстой", 0, "", "").intent, 30);
        // Ticks on rows 1 and 4, then untick row 4, leave only volume 2 from page one; row 0 of
        // page two is volume 31, so the cart must end with two books in that order.
        check(box, 1, true);
        check(box, 4, true);
        check(box, 4, false);
        box.findViewById(R.id.forwardBtn).performClick();
        App.waitFor("second page", () -> list(box).getAdapter().getCount() == 15);
        check(box, 0, true);
        box.findViewById(R.id.backwardBtn).performClick();
        // row() builds a new view each time, so these ticks are only still set if the adapter
        // keeps them outside its views and across page changes.
        assertTrue(checkBox(box, 1).isChecked());
        box.findViewById(R.id.forwardBtn).performClick();
        assertTrue(checkBox(box, 0).isChecked());

        // DBClient opened on the OrderBox context reads the database the ticks were written to.
        DBClient db = new DBClient(box);
        db.open();
        ArrayList<Book> cart = db.getOrders();
        assertEquals(2, cart.size());
        Book book = cart.get(0);
        assertArrayEquals(new String[] {"1002", "84(2Рос=Рус)1", "Т52", "Полное собрание сочинений. Т. 2", "Толстой Л. Н.",
                        "Москва", "Художественная литература", "1929", "374 с.", "1"},
                new String[] {book.formatNum, book.cipher, book.authorMark, book.name, book.author, book.publPlace,
                        book.publisher, book.year, book.pages, book.doctype});
        assertEquals("Полное собрание сочинений. Т. 31", cart.get(1).name);
    }

    @Test
    public void tappingARowShowsTheBookDetails() {
        OrderBox box = results(search("Полное собрание", "Толстой", 0, "", "").intent, 30);
        // Position 2 of the first page is volume 3, whose fields must all appear in the details
        // dialog's message.
        list(box).performItemClick(row(box, 2), 2, 2);
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        for (String part : new String[] {"Толстой Л. Н.", "Полное собрание сочинений. Т. 3", "Москва",
                "Художественная литература", "1930", "411 с."}) {
            assertTrue(details, details.contains(part));
        }
    }

    @Test
    public void toBasketButtonAndMenuEndWithOkAndTheCartTabListsTheTickedBooks() {
        // Runs twice, once through the button and once through the menu item, each ticking one
        // book: volume 1 first, then volume 2.
        for (boolean button : new boolean[] {true, false}) {
            ShadowActivity.IntentForResult search = search("Полное собрание", "Толстой", 0, "", "");
            // ReadersRoom is paused and stopped as when OrderBox covers it, and restarted and
            // resumed after OrderBox finishes, matching the real lifecycle order.
            App.controller.pause().stop();
            OrderBox box = results(search.intent, 30);
            check(box, button ? 0 : 1, true);
            if (button) {
                box.findViewById(R.id.toBasketBtn).performClick();
            } else {
                shadowOf(box).clickMenuItem(R.id.move_to_basket);
            }
            assertTrue(box.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(box).getResultCode());
            App.controller.restart();
            // ReadersRoom, an ActivityGroup, hands a tab's result to that tab's activity.
            shadowOf(catalogue).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(box).getResultIntent());
            App.controller.resume();
            App.idle();
            // A successful result switches ReadersRoom to tab 4, the cart; the test returns to tab
            // 3 for the next round.
            assertEquals(4, rr.tabHost.getCurrentTab());
            rr.tabHost.setCurrentTab(3);
        }
        Basket basket = App.tab(rr, 4);
        ListView cart = basket.findViewById(R.id.basketList);
        assertEquals(View.VISIBLE, cart.getVisibility());
        // The two rounds put two books in the cart; row 1 is volume 2, ticked in the second round,
        // and it is shown checked.
        assertEquals(2, cart.getAdapter().getCount());
        View row = cart.getAdapter().getView(1, null, cart);
        assertEquals("Полное собрание сочинений. Т. 2", ((TextView) row.findViewById(R.id.bookName)).getText().toString());
        assertTrue(((CheckBox) row.findViewById(R.id.basketChk)).isChecked());
    }

    /**
     * Sets the four text fields in the order title, author, keyword, year.
     */
    private void fill(String title, String author, String keyword, String year) {
        ((TextView) catalogue.findViewById(R.id.bookBox)).setText(title);
        ((TextView) catalogue.findViewById(R.id.authorBox)).setText(author);
        ((TextView) catalogue.findViewById(R.id.keywordField)).setText(keyword);
        ((TextView) catalogue.findViewById(R.id.yearBox)).setText(year);
    }

    /**
     * The spinner is set before the click so the chosen type goes into the intent; the returned
     * intent is the one OrderBox would have been started with.
     */
    private ShadowActivity.IntentForResult search(String title, String author, int type, String year, String keyword) {
        fill(title, author, keyword, year);
        ((Spinner) catalogue.findViewById(R.id.docTypes)).setSelection(type);
        catalogue.findViewById(R.id.searchBtn).performClick();
        return shadowOf(catalogue).getNextStartedActivityForResult();
    }

    /**
     * Builds OrderBox outside ReadersRoom and waits for the latest dialog to close, so it relies
     * on OrderBox having shown a loading dialog; then it checks the row count of the first page.
     */
    private static OrderBox results(Intent criteria, int rows) {
        OrderBox box = Robolectric.buildActivity(OrderBox.class, criteria).setup().get();
        App.waitFor("results", () -> !ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(rows, list(box).getAdapter().getCount());
        return box;
    }

    private static ListView list(OrderBox box) {
        return box.findViewById(R.id.ordersList);
    }

    /**
     * Passing null as convertView forces a freshly built row on every call.
     */
    private static View row(OrderBox box, int position) {
        return list(box).getAdapter().getView(position, null, list(box));
    }

    private static CheckBox checkBox(OrderBox box, int position) {
        return row(box, position).findViewById(R.id.basketChk);
    }

    private static void check(OrderBox box, int position, boolean checked) {
        checkBox(box, position).setChecked(checked);
    }

    private static String[] names(OrderBox box) {
        String[] names = new String[list(box).getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) names[i] = ((TextView) row(box, i).findViewById(R.id.bookName)).getText().toString();
        return names;
    }

    /**
     * Expected titles for volumes first to last inclusive, e.g. 31 to 45 gives 15 names.
     */
    private static String[] volumes(int first, int last) {
        String[] names = new String[last - first + 1];
        for (int i = first; i <= last; i++) names[i - first] = "Полное собрание сочинений. Т. " + i;
        return names;
    }
}
