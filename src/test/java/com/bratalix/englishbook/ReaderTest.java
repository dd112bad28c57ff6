/*
 * Robolectric tests that follow the book reader from the home shelf through page turning, saved
 * progress, speech, translation and word lookup, plus a short downloaded book. openShelfBook fills
 * the controller and home fields, and rawSize reads resources through home, so it works only after
 * openShelfBook has run. Tests that need network answers start the Backend stub first. setUp
 * resets two static flags so that each test starts as a non-free user with speech off.
 */
package com.bratalix.englishbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.astuetz.PagerSlidingTabStrip;
import com.calrirex.listen.Backend;
import com.calrirex.listen.HomePage;
import com.calrirex.listen.R;
import com.calrirex.listen.UserActivity;
import com.lws.allenglish.WordTap;
import com.lws.allenglish.controller.activities.TrandslationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * The controller is kept so a test can pause and resume the same home activity.
     */
    private ActivityController<MainActivityBook> controller;
    private MainActivityBook home;

    @Before
    public void setUp() {
        HomePage.isFree = false;
        ContentActivity.isTts = false;
    }

    /** Opens the books home, waits for the bundled book's copy and taps it on the shelf. */
    private Intent openShelfBook() {
        controller = Robolectric.buildActivity(MainActivityBook.class).setup();
        home = controller.get();
        // The cover is copied after the text, so a whole cover means the book is there too.
        File cover = new File(MainActivityBook.DATABASE_PATH, "jpgbook.jpg");
        // The wait ends only when the copied cover is as long as its raw resource; a partly
        // written file would still be shorter.
        Backend.idleUntil(() -> cover.length() == rawSize(R.raw.jpgbook));
        GridView shelf = (GridView) home.findViewById(R.id.local_book_grid);
        // The bundled book is expected at position 0 of the shelf grid.
        shelf.performItemClick(shelf.getChildAt(0), 0, 0);
        // The intent is only returned here, so each caller decides whether and how to start the
        // reader.
        return shadowOf(home).getNextStartedActivity();
    }

    private long rawSize(int id) {
        try (InputStream in = home.getResources().openRawResource(id)) {
            // On a freshly opened raw resource stream, available() is taken as the resource's
            // whole length.
            return in.available();
        } catch (IOException e) {
            // The checked IOException is rethrown as an AssertionError, so the test fails without
            // declaring it.
            throw new AssertionError(e);
        }
    }

    private ContentActivity openReader() {
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class, openShelfBook()).setup().get();
        // Robolectric does not give the window focus on its own; the test calls the focus change
        // and then idles the main looper to run whatever the reader posts in response.
        reader.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    private static String text(ContentActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A quick horizontal swipe over the page text, as a finger makes it. */
    private static void swipe(ContentActivity a, float fromX, float toX) {
        float y = a.findViewById(R.id.content_flipper).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The three events are 10 ms apart, so the move reads as a quick fling: 300→100 moves 200
        // px to the left, which is the next page, and 300→500 goes back.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private int savedPage(ContentActivity a) {
        Cursor c = a.getContentResolver().query(Uri.parse(
                "content://com.kessss.loader.manager.ListenBookContentProvider/book/txtbook"), null, null, null, null);
        c.moveToFirst();
        // The book_read column holds the page the reader last saved for txtbook.
        int page = c.getInt(c.getColumnIndex("book_read"));
        c.close();
        return page;
    }

    @Test
    public void homeShowsTabsAndTheBundledBookOnTheShelf() {
        Intent intent = openShelfBook();
        // The tab strip's first child is the row that holds one text view per tab.
        LinearLayout tabs = (LinearLayout) ((PagerSlidingTabStrip) home.findViewById(R.id.tabs)).getChildAt(0);
        String titles = "";
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles += ((TextView) tabs.getChildAt(i)).getText() + " ";
        }
        // Each title is followed by a space, which is why the expected string ends with one.
        assertEquals("书架 畅销 推荐 搜索 ", titles);
        // Back on the shelf once the copy is done, the book shows with the copied cover.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        View item = ((GridView) home.findViewById(R.id.local_book_grid)).getChildAt(0);
        assertEquals("英语短文", ((TextView) item.findViewById(R.id.local_book_name)).getText().toString());
        ImageView cover = (ImageView) item.findViewById(R.id.local_book_cover);
        // The shadow records which file the bitmap was decoded from, which proves the cover came
        // from the copied jpg.
        assertEquals(MainActivityBook.DATABASE_PATH + "/jpgbook.jpg",
                shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getCreatedFromPath());
        assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("英语短文", intent.getStringExtra("val"));
        assertEquals("txtbook", ((LocalBook) intent.getSerializableExtra("readBook")).getBook_file());
    }

    @Test
    public void readerTurnsPagesSavesThemAndStopsNonVipAtPageFive() {
        ContentActivity reader = openReader();
        // The page label has the form "current/count".
        String[] page = text(reader, R.id.page_text).split("/");
        assertEquals("1", page[0]);
        int count = Integer.parseInt(page[1]);
        // The book needs more than five pages, or the page-five limit below could never be
        // reached.
        assertTrue(count > 5);

        swipe(reader, 300, 100);
        assertEquals("2/" + count, text(reader, R.id.page_text));
        // The page is already saved after a single swipe, with no need to leave the reader.
        assertEquals(2, savedPage(reader));
        swipe(reader, 300, 500);
        assertEquals("1/" + count, text(reader, R.id.page_text));

        SeekBar seekBar = (SeekBar) reader.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        seekBar.setProgress(4);
        // setProgress alone does not call this callback, so the test calls it as a finger release
        // would.
        listener.onStopTrackingTouch(seekBar);
        // The seek bar's progress stands for the page number: progress 4 shows "4/count".
        assertEquals("4/" + count, text(reader, R.id.page_text));
        assertEquals(4, savedPage(reader));

        seekBar.setProgress(5);
        listener.onStopTrackingTouch(seekBar);
        // For a non-free user, asking for page 5 leaves the reader on page 4 and opens
        // UserActivity.
        assertEquals("4/" + count, text(reader, R.id.page_text));
        assertEquals(UserActivity.class.getName(),
                shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDownloadedBookShorterThanAPageShowsWholeOnItsFirstPage() throws Exception {
        Backend.start();
        MainActivityBook main = Robolectric.buildActivity(MainActivityBook.class).setup().get();
        // Position 2 is the recommended tab, and its item 1 is "Letters from the Sea", stored as
        // sealetters.
        Fragment recommended = OnlineTest.page(main, 2);
        assertEquals("A Walk in the Rain;Letters from the Sea;", OnlineTest.names(recommended));
        ListView list = OnlineTest.list(recommended);
        list.getAdapter().getView(1, null, list).findViewById(R.id.online_book_item).performClick();
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        download.findViewById(R.id.book_download).performClick();
        Backend.idleUntil(() -> "下载完成，请到书架查看".equals(ShadowToast.getTextOfLatestToast()));

        ContentActivity reader = OnlineTest.readFromShelf(download, "sealetters");
        reader.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The downloaded text fits on one page, so the label reads "1/1".
        assertEquals("1/1", text(reader, R.id.page_text));
        String whole = new String(Files.readAllBytes(new File(MainActivityBook.DATABASE_PATH + "/sealetters",
                "sealetters.txt").toPath()), "US-ASCII");
        ViewFlipper flipper = (ViewFlipper) reader.findViewById(R.id.content_flipper);
        assertEquals(whole, ((TextView) flipper.getCurrentView().findViewById(R.id.content_tv1)).getText().toString());
        // Swiping forward from the only page changes neither the label nor the text.
        swipe(reader, 300, 100);
        assertEquals("1/1", text(reader, R.id.page_text));
        assertEquals(whole, ((TextView) flipper.getCurrentView().findViewById(R.id.content_tv1)).getText().toString());
    }

    @Test
    public void readerSpeaksAndTranslatesThePage() {
        ContentActivity reader = openReader();
        TextView tts = (TextView) reader.findViewById(R.id.tts_btn);
        tts.performClick();
        // The most recently created engine is the one the reader's speech button just started.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        String spoken = shadowOf(engine).getLastSpokenText();
        // The reader speaks the page starting from the bundled book's title line.
        assertTrue(spoken.startsWith("Short English Stories for Easy Reading"));
        // The button label switches to "停止" while speaking and back to "语音" once it is stopped.
        assertEquals("停止", tts.getText().toString());
        tts.performClick();
        assertTrue(shadowOf(engine).isStopped());
        assertEquals("语音", tts.getText().toString());

        reader.findViewById(R.id.translate_content_btn).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(TrandslationActivity.class.getName(), intent.getComponent().getClassName());
        // The translation screen gets exactly the text that was spoken, which is the current page.
        assertEquals(spoken, intent.getStringExtra("translate"));
    }

    @Test
    public void tappingAWordOfThePageShowsItsMeaning() {
        Backend.start();
        ContentActivity reader = openReader();
        ViewFlipper flipper = (ViewFlipper) reader.findViewById(R.id.content_flipper);
        WordTap.tap((TextView) flipper.getCurrentView().findViewById(R.id.content_tv1), "Hello");
        // The meaning arrives from the Backend stub, so the test waits until the application has
        // recorded a popup.
        Backend.idleUntil(() -> shadowOf(reader.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(reader.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The stub dictionary's meanings for "Hello" must include "你好".
        assertTrue(((TextView) popup.getContentView().findViewById(R.id.popup_meanings)).getText().toString().contains("你好"));
    }
}
