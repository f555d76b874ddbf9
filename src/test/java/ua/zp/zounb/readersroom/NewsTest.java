/*
 * Exercises the news tab, tab 1, and the announcements tab, tab 2, against LibraryServer. A
 * refresh downloads entries into the database and images into imagesFolder under the files
 * directory, and lists them newest first. The tests also cover recreation during a download, the
 * details screen, deleting single rows with their images, truncating, and later refreshes that add
 * only newer items. Server data is the default stub folder or a temporary one whose news.tsv and
 * anounces.tsv data() writes. Downloads run in the background, so every check that follows one
 * polls through App.waitFor, which also drains the main looper.
 */
package ua.zp.zounb.readersroom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;

import library.LibraryServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Holds each test's own server data and is removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LibraryServer server;

    @After
    public void stopServer() {
        // Guarded because the bad-data test stops its server itself and leaves the field null.
        if (server != null) server.stop();
    }

    @Test
    public void refreshDownloadsNewsNewestFirstWithUpToTwoImagesEach() throws Exception {
        server = App.server();
        News news = App.tab(App.start(), 1);
        ListView list = news.findViewById(R.id.listOfNews);
        assertEquals(View.VISIBLE, news.findViewById(R.id.get_news).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // Before any refresh the list is hidden, the refresh button shows, and a toast asks for a
        // refresh.
        assertEquals("Нажмите \"Обновить\" для получения новостей", ShadowToast.getTextOfLatestToast());

        news.findViewById(R.id.get_news).performClick();
        // The progress dialog must be showing right after the click and closed once the four items
        // are listed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        App.waitFor("news", () -> list.getAdapter().getCount() == 4);
        assertFalse(progress.isShowing());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, news.findViewById(R.id.get_news).getVisibility());
        assertArrayEquals(new String[] {"Встреча с краеведами", "Новые поступления в фонд",
                "Книжная выставка к юбилею писателя", "Открыт обновлённый читальный зал"}, titles(list, R.id.news_item_header));
        // The expected date is formatted with Date.toLocaleString from the stored milliseconds, so
        // the test holds whatever locale and time zone the JVM uses.
        assertEquals(new Date(1386666000000L).toLocaleString(), text(row(list, 0), R.id.news_item_date));

        String[] images = new File(news.getFilesDir(), "imagesFolder").list();
        Arrays.sort(images);
        // Four image files arrive for the four news items, one of which has none, so some items
        // carry two images.
        assertArrayEquals(new String[] {"exhibition.png", "hall.png", "meeting.png", "reading_room.png"}, images);
        // Row 3's thumbnail is drawn from a stored file, while row 1, which has no image, falls
        // back to the rss drawable.
        assertTrue(thumbnail(row(list, 3)).endsWith("/imagesFolder/reading_room.png"));
        assertEquals("rss", thumbnail(row(list, 1)));
    }

    @Test
    public void refreshShowsAnnouncementsNewestFirst() throws Exception {
        server = App.server();
        Anounces anounces = App.tab(App.start(), 2);
        ListView list = anounces.findViewById(R.id.listOfAnounces);
        assertEquals(View.GONE, anounces.findViewById(R.id.anons_list_container).getVisibility());
        anounces.findViewById(R.id.get_anons_btn).performClick();
        App.waitFor("announcements", () -> list.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, anounces.findViewById(R.id.anons_list_container).getVisibility());
        assertEquals(View.GONE, anounces.findViewById(R.id.refresh_anons_container).getVisibility());
        assertArrayEquals(new String[] {"Изменение графика работы", "День открытых дверей",
                "Лекция о старопечатных книгах"}, titles(list, R.id.anounces_item_header));
        assertEquals(new Date(1386752400000L).toLocaleString(), text(row(list, 0), R.id.anounces_item_date));
        // anouncesCursor is read directly; the html column keeps the item's link as given,
        // relative to the site.
        Cursor stored = anounces.anouncesCursor;
        stored.moveToFirst();
        assertEquals("/node/35", stored.getString(stored.getColumnIndex("html")));
    }

    @Test
    public void rotationDuringRefreshHandsTheDownloadAndItsDialogToTheNewScreen() throws Exception {
        server = App.server();
        // Each entry is tab index, refresh button id and list id, so the same check runs for news
        // and then announcements.
        for (int[] screen : new int[][] {{1, R.id.get_news, R.id.listOfNews}, {2, R.id.get_anons_btn, R.id.listOfAnounces}}) {
            App.tab(App.start(), screen[0]).findViewById(screen[1]).performClick();
            // recreate destroys and rebuilds ReadersRoom while the download runs; the latest
            // dialog's base context must be the new tab activity, so the download and its dialog
            // were moved to the new screen.
            App.controller.recreate();
            Activity shown = App.controller.get().getCurrentActivity();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertSame(shown, ((ContextWrapper) progress.getContext()).getBaseContext());
            ListView list = shown.findViewById(screen[2]);
            // The list of the new screen, not the old one, must fill, and the moved dialog must
            // close.
            App.waitFor("list", () -> list.getAdapter().getCount() > 0);
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void forwardArrowOpensDetailsOfThatItemWithItsImages() throws Exception {
        server = App.server();
        ReadersRoom rr = App.start();
        News news = App.tab(rr, 1);
        news.findViewById(R.id.get_news).performClick();
        ListView list = news.findViewById(R.id.listOfNews);
        App.waitFor("news", () -> list.getAdapter().getCount() == 4);

        // Row 3 is the oldest news item; its details text must contain the quotes as plain
        // characters and no tag or entity characters, so markup is stripped and entities decoded.
        NewsDetails details = details(row(list, 3), R.id.newsForwardBtn);
        assertEquals("Открыт обновлённый читальный зал", text(details, R.id.news_details_header));
        String body = text(details, R.id.news_details_text);
        assertTrue(body, body.contains("открыт \"Читальный зал\" на втором этаже: ждём читателей."));
        assertFalse(body, body.contains("<") || body.contains("&"));
        assertEquals(new Date(1385024400000L).toLocaleString(), text(details, R.id.news_details_date_of));
        for (int id : new int[] {R.id.news_img_1, R.id.news_img_2}) {
            ImageView image = details.findViewById(id);
            assertEquals(View.VISIBLE, image.getVisibility());
            assertNotNull(image.getDrawable());
        }
        // Row 1 has no images, as its rss thumbnail showed, so its details hide the first image
        // view.
        assertEquals(View.GONE, details(row(list, 1), R.id.newsForwardBtn).findViewById(R.id.news_img_1).getVisibility());

        Anounces anounces = App.tab(rr, 2);
        anounces.findViewById(R.id.get_anons_btn).performClick();
        ListView anons = anounces.findViewById(R.id.listOfAnounces);
        App.waitFor("announcements", () -> anons.getAdapter().getCount() == 3);
        details = details(row(anons, 2), R.id.anonsForwardBtn);
        assertEquals("Лекция о старопечатных книгах", text(details, R.id.news_details_header));
        assertTrue(text(details, R.id.news_details_text).contains("Лекция \"Старопечатные книги\" состоится"));
        // The third announcement shows no second image.
        assertEquals(View.GONE, details.findViewById(R.id.news_img_2).getVisibility());
    }

    @Test
    public void deleteRemovesTheRowAndItsImageFilesAndTheLastOneBringsBackRefresh() throws Exception {
        server = App.server();
        News news = App.tab(App.start(), 1);
        news.findViewById(R.id.get_news).performClick();
        ListView list = news.findViewById(R.id.listOfNews);
        App.waitFor("news", () -> list.getAdapter().getCount() == 4);
        File images = new File(news.getFilesDir(), "imagesFolder");

        // contextItem always passes position 0 and id 0, so deleting row 3 works only if the
        // screen finds the item from the row view itself; its two images must go while another
        // item's stays.
        news.onContextItemSelected(contextItem(R.id.del_news_item, row(list, 3)));
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(new File(images, "reading_room.png").exists());
        assertFalse(new File(images, "hall.png").exists());
        assertTrue(new File(images, "meeting.png").exists());
        // Deleting row 0 until the list is empty; the last deletion brings the refresh button back
        // and leaves imagesFolder empty.
        while (list.getAdapter().getCount() > 0) {
            news.onContextItemSelected(contextItem(R.id.del_news_item, row(list, 0)));
        }
        assertEquals(View.VISIBLE, news.findViewById(R.id.get_news).getVisibility());
        assertEquals(0, images.list().length);

        // getParent is the ReadersRoom hosting the tab, so both screens share one app instance.
        Anounces anounces = App.tab((ReadersRoom) news.getParent(), 2);
        anounces.findViewById(R.id.get_anons_btn).performClick();
        ListView anons = anounces.findViewById(R.id.listOfAnounces);
        App.waitFor("announcements", () -> anons.getAdapter().getCount() == 3);
        // Deleting the middle announcement keeps the other two in their order.
        anounces.onContextItemSelected(contextItem(R.id.delete_anons_item, row(anons, 1)));
        assertArrayEquals(new String[] {"Изменение графика работы", "Лекция о старопечатных книгах"},
                titles(anons, R.id.anounces_item_header));
    }

    @Test
    public void truncateEmptiesTheTablesAndImagesAndBringsBackRefresh() throws Exception {
        server = App.server();
        ReadersRoom rr = App.start();
        News news = App.tab(rr, 1);
        news.findViewById(R.id.get_news).performClick();
        App.waitFor("news", () -> ((ListView) news.findViewById(R.id.listOfNews)).getAdapter().getCount() == 4);
        shadowOf(news).clickMenuItem(R.id.truncate_news_menu);
        assertEquals(0, ((ListView) news.findViewById(R.id.listOfNews)).getAdapter().getCount());
        assertEquals(View.VISIBLE, news.findViewById(R.id.get_news).getVisibility());
        // Truncate empties the list and the image folder, and the stored image rows go too, not
        // only the files.
        assertEquals(0, new File(news.getFilesDir(), "imagesFolder").list().length);
        DBClient db = new DBClient(news);
        db.open();
        assertEquals(0, db.getImages(101).getCount());

        Anounces anounces = App.tab(rr, 2);
        // The refresh menu item starts the same download as the button.
        shadowOf(anounces).clickMenuItem(R.id.refresh_anons);
        ListView anons = anounces.findViewById(R.id.listOfAnounces);
        App.waitFor("announcements", () -> anons.getAdapter().getCount() == 3);
        shadowOf(anounces).clickMenuItem(R.id.truncate_anons);
        assertEquals(0, anons.getAdapter().getCount());
        assertEquals(View.VISIBLE, anounces.findViewById(R.id.get_anons_btn).getVisibility());
    }

    @Test
    public void secondRefreshAddsOnlyNewerItemsAndEachTableKeepsItsOwnVids() throws Exception {
        Path data = data("5\t1\t1000\tПервая\t<p>раз</p>\n9\t2\t2000\tВторая\t<p>два</p>\n",
                "3\t7\t1500\tАнонс один\t<p>a</p>\n");
        server = App.server(data);
        ReadersRoom rr = App.start();
        News news = App.tab(rr, 1);
        ListView list = news.findViewById(R.id.listOfNews);
        news.findViewById(R.id.get_news).performClick();
        App.waitFor("news", () -> list.getAdapter().getCount() == 2);
        Anounces anounces = App.tab(rr, 2);
        ListView anons = anounces.findViewById(R.id.listOfAnounces);
        anounces.findViewById(R.id.get_anons_btn).performClick();
        App.waitFor("announcements", () -> anons.getAdapter().getCount() == 1);

        // Appends to the files the server reads, so the next refresh gets old and new lines
        // together; only the new line may be added, with no duplicates.
        Files.writeString(data.resolve("news.tsv"), "12\t3\t3000\tТретья\t<p>три</p>\n", StandardCharsets.UTF_8,
                java.nio.file.StandardOpenOption.APPEND);
        Files.writeString(data.resolve("anounces.tsv"), "4\t8\t2500\tАнонс два\t<p>b</p>\n", StandardCharsets.UTF_8,
                java.nio.file.StandardOpenOption.APPEND);
        shadowOf(news).clickMenuItem(R.id.refresh_news_menu);
        App.waitFor("news", () -> list.getAdapter().getCount() != 2);
        assertArrayEquals(new String[] {"Третья", "Вторая", "Первая"}, titles(list, R.id.news_item_header));
        shadowOf(anounces).clickMenuItem(R.id.refresh_anons);
        // The news table now holds 12 in its first field, above the new announcement's 4;
        // announcements still gains its item, so each table is compared only with its own highest
        // value.
        App.waitFor("announcements", () -> anons.getAdapter().getCount() != 1);
        assertArrayEquals(new String[] {"Анонс два", "Анонс один"}, titles(anons, R.id.anounces_item_header));
        // A third refresh finds nothing newer, so the list stays at 2; the wait is on the dialog
        // because the count does not change.
        shadowOf(anounces).clickMenuItem(R.id.refresh_anons);
        App.waitFor("refresh", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, anons.getAdapter().getCount());
    }

    @Test
    public void badVidOrServerDownStoresNothingAndClosesTheDialog() throws Exception {
        // First round: the server sends a first field that is not a number; second round: no
        // server at all. Both must store nothing and still close the dialog.
        for (boolean serverUp : new boolean[] {true, false}) {
            if (serverUp) server = App.server(data("x1\t1\t1000\tПлохая\t<p>-</p>\n", "y2\t1\t1000\tПлохой\t<p>-</p>\n"));
            ReadersRoom rr = Robolectric.buildActivity(ReadersRoom.class).setup().get();
            News news = App.tab(rr, 1);
            news.findViewById(R.id.get_news).performClick();
            App.waitFor("news", () -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(0, ((ListView) news.findViewById(R.id.listOfNews)).getAdapter().getCount());
            Anounces anounces = App.tab(rr, 2);
            anounces.findViewById(R.id.get_anons_btn).performClick();
            App.waitFor("announcements", () -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(0, ((ListView) anounces.findViewById(R.id.listOfAnounces)).getAdapter().getCount());
            // Stopping and clearing here makes the second round run without a server and keeps
            // stopServer from stopping it again.
            if (serverUp) server.stop();
            server = null;
        }
    }

    /**
     * Writes both files in UTF-8 into a new temporary folder for the server to read.
     */
    private Path data(String news, String anounces) throws Exception {
        Path dir = tmp.newFolder().toPath();
        Files.writeString(dir.resolve("news.tsv"), news, StandardCharsets.UTF_8);
        Files.writeString(dir.resolve("anounces.tsv"), anounces, StandardCharsets.UTF_8);
        return dir;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Accepts either a row view or an activity, because rows and NewsDetails are both queried with
     * it.
     */
    private static String text(Object view, int id) {
        TextView text = view instanceof View ? ((View) view).findViewById(id) : ((android.app.Activity) view).findViewById(id);
        return text.getText().toString();
    }

    private static String[] titles(ListView list, int id) {
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = text(row(list, i), id);
        return titles;
    }

    /** Where the row's thumbnail comes from: the stored image's path, or "rss". */
    private static String thumbnail(View row) {
        ImageView image = row.findViewById(R.id.news_img);
        // The thumbnail is set after the row is built, so the test waits for it.
        App.waitFor("thumbnail", () -> image.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Robolectric's shadow bitmap records its origin: the rss fallback comes from a resource,
        // while a stored image is a bitmap made from another bitmap decoded from a file, hence two
        // shadow steps.
        if (shadowOf(bitmap).getCreatedFromResId() == R.drawable.rss) return "rss";
        return shadowOf(shadowOf(bitmap).getCreatedFromBitmap()).getCreatedFromPath();
    }

    private static NewsDetails details(View row, int forward) {
        row.findViewById(forward).performClick();
        // The forward click only starts NewsDetails, so the recorded intent is used to build that
        // activity on its own.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(NewsDetails.class, intent).setup().get();
    }

    private static MenuItem contextItem(int id, View row) {
        // Overrides getMenuInfo so the screen's context-menu handler sees the given row as the
        // target view.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        };
    }
}
