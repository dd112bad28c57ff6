/*
 * Takes the app from a first launch through the bundled database to playback. HomePage copies the
 * database and lists recommended menus, a menu opens ChapterActivity, and a chapter row opens
 * AudioActivity or, for a vip row, UserActivity. setUp clears both preference files, so every test
 * launches as for the first time, with the privacy policy not yet agreed. The helpers launch,
 * chapters and tapChapter chain these screens, each waiting on the main looper until a list has
 * rows or a next activity has been started. The last test taps a word in the audio text and reads
 * the definition popup.
 */
package com.calrirex.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calrirex.greendao.DBController;
import com.lws.allenglish.WordTap;
import com.lws.allenglish.bean.LeanCloudApiBean;
import com.lws.allenglish.controller.activities.AudioActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bundled database through to the audio, and the audio screen's word look-up. */
@RunWith(RobolectricTestRunner.class)
public class ListeningTest {
    private String server;

    @Before
    public void setUp() {
        server = Backend.start();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context app = RuntimeEnvironment.getApplication();
        // With "yinsi" gone, HomePage starts AboutMeActivity first, which launch asserts.
        app.getSharedPreferences("canonInfo", Context.MODE_PRIVATE).edit().clear().commit();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** The texts a list shows, row by row, as its adapter draws them (id: the row's text view). */
    private static List<String> rows(Activity a, int listId, int id) {
        ListView list = a.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // A missing list gives an empty result, so idleUntil keeps polling. Each row is built from
        // the adapter with a null convertView, so it reads what the adapter would draw even before
        // the ListView has been laid out.
        for (int k = 0; list != null && k < list.getCount(); k++) {
            texts.add(((TextView) list.getAdapter().getView(k, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** A first launch: the privacy policy opens and the recommended menus show once copied. */
    private static HomePage launch() {
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        // getNextStartedActivity consumes the policy intent, so later calls see only activities
        // started after it.
        assertEquals(AboutMeActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Backend.idleUntil(() -> !rows(home, R.id.class_list, R.id.menu_name).isEmpty());
        return home;
    }

    private static ChapterActivity chapters(Activity from, int position) {
        ListView menus = from.findViewById(R.id.class_list);
        // Clicks with a null view and the position as the id; the intent that HomePage starts is
        // then built into a real ChapterActivity.
        menus.performItemClick(null, position, position);
        ChapterActivity chapters = Robolectric.buildActivity(ChapterActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        Backend.idleUntil(() -> !rows(chapters, R.id.chapter_list, R.id.chapter_title).isEmpty());
        return chapters;
    }

    private static Intent tapChapter(ChapterActivity chapters, int position) {
        ListView list = chapters.findViewById(R.id.chapter_list);
        // The click goes to the row's chapter_item_layout view, not through performItemClick on
        // the list.
        list.getAdapter().getView(position, null, list).findViewById(R.id.chapter_item_layout).performClick();
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the polled intent is saved in
        // the one-element array in the same call that tests it.
        Backend.idleUntil(() -> (started[0] = shadowOf(chapters).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void launchCopiesDatabaseShowsRecommendedAndOpensPolicyFirst() {
        HomePage home = launch();
        assertTrue(new File(HomePage.DB_PATH + "moxieenglishlisten.db").exists());
        assertEquals(View.GONE, home.findViewById(R.id.loading_layout).getVisibility());
        // These are the recommended menus in the order the copied database yields them.
        assertEquals(Arrays.asList("Daily English Listening", "Story Time", "Slow English News"),
                rows(home, R.id.class_list, R.id.menu_name));

        // A storage grant copies again off the main thread, and not while a copy is running.
        File archive = new File(HomePage.DB_PATH + "moyelisten.db");
        // The delete must succeed, which proves the launch wrote the archive.
        assertTrue(archive.delete());
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // While isCopying is set, a grant for request code 123 must start no second copy, so the
        // archive stays absent.
        HomePage.isCopying = true;
        home.onRequestPermissionsResult(123, new String[0], granted);
        assertFalse(archive.exists());
        HomePage.isCopying = false;
        home.onRequestPermissionsResult(123, new String[0], granted);
        // The handler sets isCopying before it returns, but the archive only appears after the
        // main looper runs, so the copy work happens off the calling thread.
        assertTrue(HomePage.isCopying);
        Backend.idleUntil(() -> !HomePage.isCopying);
        assertTrue(archive.exists());
    }

    @Test
    public void categoryTapOpensItsMenusButNotWhileCopying() {
        HomePage home = launch();
        HomePage.isCopying = true;
        // The page5 tap is ignored while copying, and no activity is started.
        home.findViewById(R.id.page5).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        HomePage.isCopying = false;
        home.findViewById(R.id.page5).performClick();
        ClassActivity category = Robolectric.buildActivity(ClassActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("TED演讲", ((TextView) category.findViewById(R.id.title)).getText().toString());
        Backend.idleUntil(() -> !rows(category, R.id.class_list, R.id.menu_name).isEmpty());
        assertEquals(Arrays.asList("The Power of Reading", "Learn Any Language"),
                rows(category, R.id.class_list, R.id.menu_name));
    }

    @Test
    public void menuListsItsChaptersNewestFirstWithFreeAndVipLabels() throws Exception {
        // Position 1 is "Story Time", the second recommended menu.
        ChapterActivity chapters = chapters(launch(), 1);
        assertEquals("Story Time", ((TextView) chapters.findViewById(R.id.title)).getText().toString());
        assertEquals(Arrays.asList("Story Time - Lesson 3", "Story Time - Lesson 2", "Story Time - Lesson 1"),
                rows(chapters, R.id.chapter_list, R.id.chapter_title));
        // Labels line up with the newest-first rows, so only the oldest lesson is vip.
        assertEquals(Arrays.asList("免费", "免费", "vip"), rows(chapters, R.id.chapter_list, R.id.is_vip));

        // The rows change with the redraw only: while the answer waits on the main looper, the
        // list's adapter still counts none.
        ChapterActivity again;
        // Holding the DBController class monitor during setup makes any code synchronized on that
        // class wait until the screen is built.
        synchronized (DBController.class) {
            again = Robolectric.buildActivity(ChapterActivity.class, chapters.getIntent()).setup().get();
        }
        ListView list = again.findViewById(R.id.chapter_list);
        long end = System.currentTimeMillis() + 15000;
        // Sleeps while the main looper is idle, for at most 15 seconds, so the loop exits once the
        // answer has been posted but not yet run.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The answer is queued and not yet run, so the adapter still counts none; idling the
        // looper then delivers all three rows.
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void chapterPlaysItsAudioWithTextAndVipRowsNeedTheUserCentre() throws Exception {
        ChapterActivity chapters = chapters(launch(), 0);
        // Row 2 of this menu is a vip row, so tapping it opens the user centre instead of the
        // audio.
        assertEquals(UserActivity.class.getName(), tapChapter(chapters, 2).getComponent().getClassName());

        // Row 0 is the newest lesson, passed as a serialized ResultsEntity under "BEAN" whose
        // mediaUrl points at the stub's mp3 for chapter 4.
        Intent audio = tapChapter(chapters, 0);
        String url = server + "/mp3/4.mp3";
        assertEquals(url, ((LeanCloudApiBean.ResultsEntity) audio.getSerializableExtra("BEAN")).mediaUrl);
        AudioActivity activity = Robolectric.buildActivity(AudioActivity.class, audio).setup().get();
        assertEquals("Daily English Listening - Lesson 4", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.content)).getText().toString()
                .contains("This book says hello to the world."));
        // Playback starts only after the media player prepares asynchronously, so the test waits
        // for it on the main looper.
        Backend.idleUntil(() -> BaseApplication.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(url), shadowOf(BaseApplication.mediaPlayer).getDataSource());
        // A direct request confirms that the stub serves this URL with the audio/mpeg content
        // type.
        HttpURLConnection served = (HttpURLConnection) new URL(url).openConnection();
        assertEquals("audio/mpeg", served.getContentType());
        // With the player running, play_stop pauses it.
        activity.findViewById(R.id.play_stop).performClick();
        assertFalse(BaseApplication.mediaPlayer.isPlaying());
    }

    @Test
    public void wordTapInAudioShowsItsMeaning() {
        // A bean built by hand, with an English paragraph and a Chinese paragraph, so this test
        // needs no database.
        LeanCloudApiBean.ResultsEntity bean = new LeanCloudApiBean.ResultsEntity();
        bean.title = "Story";
        bean.content = "<p class=\"english\">Listen to this story.</p><p class=\"china\">听这个故事。</p>";
        bean.mediaUrl = server + "/mp3/1.mp3";
        AudioActivity activity = Robolectric.buildActivity(AudioActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AudioActivity.class).putExtra("BEAN", bean)).setup().get();
        // Taps the word "story" in the content view; its meaning arrives from the stub in a popup
        // window.
        WordTap.tap(activity.findViewById(R.id.content), "story");
        Backend.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("story", ((TextView) popup.getContentView().findViewById(R.id.popup_word)).getText().toString());
        assertEquals("n. 故事；小说", ((TextView) popup.getContentView().findViewById(R.id.popup_meanings)).getText().toString());
    }
}
