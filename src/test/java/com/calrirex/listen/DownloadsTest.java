/*
 * Runs the listening screen and the download task list against the in-process stub server. It
 * checks that a chapter's mp3 is fetched into HomePage.dataPath when absent and played straight
 * away when present. It also checks that a failing fetch leaves no file and a disabled play
 * button. databaseReady launches HomePage and waits for its database copy before taking the
 * chapter DAO, so both tests read the same chapter table and mp3 directory. Results are only seen
 * by running the main looper through Backend.idleUntil, because the answers reach the views there.
 */
package com.calrirex.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calrirex.greendao.ChapterBean;
import com.calrirex.greendao.ChapterDao;
import com.calrirex.greendao.DBController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** A chapter's mp3 fetched by DownloadUtil and played; the download task list. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Base URL returned by Backend.start, used to build mp3 URLs that point at the stub.
     */
    private String server;
    private ChapterDao dao;

    @Before
    public void databaseReady() {
        server = Backend.start();
        // Every data source reports a 1000 ms duration and no preparation delay, so prepare
        // completes and playback can start without decoding real audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Stores 1 under "yinsi", the value the agree button writes, so the launch below runs as
        // if the privacy policy were already agreed.
        RuntimeEnvironment.getApplication().getSharedPreferences("canonInfo", Context.MODE_PRIVATE)
                .edit().putInt("yinsi", 1).commit();
        Robolectric.buildActivity(HomePage.class).setup();
        // getDaoSession is called only after isCopying drops, so the copied database file exists
        // when it is opened.
        Backend.idleUntil(() -> !HomePage.isCopying);
        dao = DBController.getDaoSession("moxieenglishlisten.db").getChapterDao();
    }

    private static ListenActivity listen(String title) {
        return Robolectric.buildActivity(ListenActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ListenActivity.class).putExtra("title", title)).setup().get();
    }

    private static String loading(ListenActivity activity) {
        return ((TextView) activity.findViewById(R.id.loading)).getText().toString();
    }

    @Test
    public void listenDownloadsMissingMp3ThenPlays() {
        // A chapter as shipped in the bundled database, its mp3 path naming the stub's port.
        String title = "Sitcom Talk - Lesson 2";
        // The title must match exactly one chapter row; its id names the local mp3 file.
        long id = dao.queryBuilder().where(ChapterDao.Properties.title.eq(title)).unique().getId();
        File mp3 = new File(HomePage.dataPath + id + ".mp3");
        // Removing the file forces the screen to take the download path rather than playing a
        // local copy.
        mp3.delete();
        // The database is what the screen reads: with the copied archive gone it still loads.
        assertTrue(new File(HomePage.DB_PATH + "moyelisten.db").delete());
        ListenActivity first = listen(title);
        // The loading text becomes "加载完成" only after the fetch and the player's prepare, so this
        // wait covers both.
        Backend.idleUntil(() -> "加载完成".equals(loading(first)));
        assertTrue(mp3.length() > 0);
        assertTrue(BaseApplication.mediaPlayer.isPlaying());
        assertTrue(first.findViewById(R.id.play_stop).isEnabled());

        // Already local: played at once, not fetched again.
        BaseApplication.mediaPlayer.pause();
        // Marks the file with modification time 0; a second download would rewrite it and change
        // that time, which the check below catches.
        assertTrue(mp3.setLastModified(0));
        // Reuses the first screen's intent, so the same title is requested.
        ListenActivity again = Robolectric.buildActivity(ListenActivity.class, first.getIntent()).setup().get();
        Backend.idleUntil(() -> "加载完成".equals(loading(again)));
        assertTrue(BaseApplication.mediaPlayer.isPlaying());
        assertEquals(0, mp3.lastModified());

        // Leaving the screen stops its seek bar timer.
        ListenActivity left = Robolectric.buildActivity(ListenActivity.class, first.getIntent()).setup().destroy().get();
        // The cancelled timer is read by reflection; java.util.Timer throws IllegalStateException
        // on schedule once cancelled, which is how the test proves destroy stopped it.
        Timer timer = ReflectionHelpers.getField(left, "timer");
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));

        // A row inserted by hand whose URL the stub does not serve, so the screen must end on
        // "加载失败".
        ChapterBean missing = new ChapterBean();
        missing.setTitle("not on the server");
        missing.setContent("<p>Hello listening</p>");
        missing.setMp3path(server + "/mp3/missing.mp3");
        dao.insert(missing);
        ListenActivity failed = listen(missing.getTitle());
        Backend.idleUntil(() -> "加载失败".equals(loading(failed)));
        assertFalse(failed.findViewById(R.id.play_stop).isEnabled());
        // The file name checked is the URL's last segment, and a failed fetch must leave no such
        // file behind.
        assertFalse(new File(HomePage.dataPath + "missing.mp3").exists());
    }

    /**
     * Measures and lays out the RecyclerView at 480x800 on every call so that holders are bound
     * for the current data. It returns null while a position has no holder, which keeps idleUntil
     * waiting.
     */
    private static String row(RecyclerView rv, int position, int id) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void mainActivity2ListsTasksUntilDone() {
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // With the URL field still empty, the add is refused by toast and creates no task, as the
        // count of two below confirms.
        activity.btnAdd.performClick();
        assertEquals("请输入下载地址", ShadowToast.getTextOfLatestToast());

        List<ChapterBean> chapters = dao.queryBuilder().limit(2).list();
        for (ChapterBean chapter : chapters) {
            new File(HomePage.dataPath + chapter.getId() + ".mp3").delete();
            shadowOf(Looper.getMainLooper()).idle();
            // The stub serves chapter mp3s under /mp3/<id>.mp3, the same name the local file uses.
            activity.edtUrl.setText(server + "/mp3/" + chapter.getId() + ".mp3");
            activity.btnAdd.performClick();
        }
        RecyclerView rv = activity.rvTasks;
        // Both rows must read "100%", so the wait ends only when both downloads have finished.
        Backend.idleUntil(() -> "100%".equals(row(rv, 0, R.id.task_progress))
                && "100%".equals(row(rv, 1, R.id.task_progress)));
        assertEquals(2, rv.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            String name = chapters.get(i).getId() + ".mp3";
            // Each task row shows the file name taken from its URL, in the order the tasks were
            // added.
            assertEquals(name, row(rv, i, R.id.task_name));
            assertTrue(new File(HomePage.dataPath + name).length() > 0);
        }
    }
}
