package com.bratalix.englishbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.CacheDispatcher;
import com.appuadate.GetServerUrl;
import com.calrirex.listen.Backend;
import com.calrirex.listen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private static final String CLASS1 = "The Little Red Hen;The Gingerbread Man;";

    @Before
    public void setUp() {
        Backend.start();
        MainActivityBook.isFree = true;
    }

    /** Shows the pager's page at position and returns its fragment. */
    static Fragment page(FragmentActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    static ListView list(Fragment page) {
        return page.getView().findViewById(R.id.book_list);
    }

    /** The names of the books a page lists, once its answer has come. */
    static String names(Fragment page) {
        ListView list = list(page);
        Backend.idleUntil(() -> list.getAdapter() != null);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((OnlineBook) list.getAdapter().getItem(i)).getBook_name()).append(';');
        }
        return names.toString();
    }

    /** How many request queues run: each starts one cache thread. */
    private static long queues() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count();
    }

    /** A server on a port of its own that answers every request with the same bytes, then hangs up. */
    private static ServerSocket answering(String answer) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write(answer.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** Opens the bestseller list's second book on the download screen. */
    private static DownloadActivity downloadScreen() {
        MainActivityBook main = Robolectric.buildActivity(MainActivityBook.class).setup().get();
        Fragment bestseller = page(main, 1);
        names(bestseller);
        ListView list = list(bestseller);
        list.getAdapter().getView(1, null, list).findViewById(R.id.online_book_item).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
    }

    /** Opens the shelf a finished download returns to, taps the book there and opens the reader. */
    static ContentActivity readFromShelf(DownloadActivity download, String bookFile) {
        Intent back = shadowOf(download).getNextStartedActivity();
        MainActivityBook shelf = Robolectric.buildActivity(MainActivityBook.class, back).setup().get();
        GridView grid = page(shelf, 0).getView().findViewById(R.id.local_book_grid);
        int position = 0;
        while (!bookFile.equals(((LocalBook) grid.getAdapter().getItem(position)).getBook_file())) {
            position++;
        }
        grid.performItemClick(null, position, position);
        Intent read = shadowOf(shelf).getNextStartedActivity();
        return Robolectric.buildActivity(ContentActivity.class, read).setup().get();
    }

    @Test
    public void tabsAndCategoriesListTheirBooks() throws Exception {
        long queues = queues();
        MainActivityBook main = Robolectric.buildActivity(MainActivityBook.class).setup().get();
        assertEquals("The Lighthouse Keeper;A Fox in the Garden;", names(page(main, 1)));
        assertEquals("A Walk in the Rain;Letters from the Sea;", names(page(main, 2)));

        main.findViewById(R.id.layout_yinsi).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ClassActivityBook classes = Robolectric.buildActivity(ClassActivityBook.class, intent).setup().get();
        String[] expected = {CLASS1, "The Fox and the Grapes;The Hare and the Tortoise;",
                "The Lighthouse Keeper;A Fox in the Garden;", "The Old Clock;The Silent Village;"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], names(page(classes, i)));
        }

        // The stub down: the load-fail view shows; once it is back, refresh reloads the list.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        String url = System.getProperty(GetServerUrl.PROPERTY);
        System.setProperty(GetServerUrl.PROPERTY, "http://127.0.0.1:" + socket.getLocalPort());
        ClassActivityBook down = Robolectric.buildActivity(ClassActivityBook.class).setup().get();
        Fragment first = page(down, 0);
        View failView = first.getView().findViewById(R.id.load_fail_layout);
        try {
            Backend.idleUntil(() -> failView.getVisibility() == View.VISIBLE);
        } finally {
            System.setProperty(GetServerUrl.PROPERTY, url);
        }
        assertEquals(View.GONE, first.getView().findViewById(R.id.loading_pb).getVisibility());
        first.getView().findViewById(R.id.refresh).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(CLASS1, names(first));
        assertEquals(View.GONE, failView.getVisibility());
        assertFalse(dialog.isShowing());
        // Every page sends through the application's one queue.
        assertEquals(queues, queues());
    }

    @Test
    public void searchFindsBooksByName() {
        long queues = queues();
        MainActivityBook main = Robolectric.buildActivity(MainActivityBook.class).setup().get();
        Fragment search = page(main, 3);
        EditText input = search.getView().findViewById(R.id.input_text);
        View button = search.getView().findViewById(R.id.search_btn);
        button.performClick();
        assertEquals("书名不能为空！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, list(search).getAdapter());

        input.setText("Fox");
        button.performClick();
        assertEquals("The Fox and the Grapes;A Fox in the Garden;", names(search));

        input.setText("Dragon");
        button.performClick();
        Backend.idleUntil(() -> list(search).getAdapter().getCount() == 0);
        assertEquals("没有找到书籍！", ShadowToast.getTextOfLatestToast());
        assertEquals(queues, queues());
    }

    @Test
    public void downloadedBookGoesToShelfAndReader() throws Exception {
        DownloadActivity download = downloadScreen();
        download.findViewById(R.id.book_download).performClick();
        ProgressBar bar = download.findViewById(R.id.down_pb);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(download.findViewById(R.id.book_download).isEnabled());
        Backend.idleUntil(() -> "下载完成，请到书架查看".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(bar.getProgress() > 0);
        assertTrue(download.isFinishing());

        Cursor cursor = download.getContentResolver().query(Uri.parse(
                "content://com.kessss.loader.manager.ListenBookContentProvider/book/foxgarden"),
                null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        String dir = MainActivityBook.DATABASE_PATH + "/foxgarden";
        assertTrue(new String(Files.readAllBytes(new File(dir, "foxgarden.txt").toPath()), "US-ASCII")
                .contains("a thin red fox"));
        assertFalse(new File(MainActivityBook.DATABASE_PATH, "foxgarden.zip").exists());
        Backend.idleUntil(() -> new File(dir, "foxgarden.jpg").length() > 0);

        // The shelf it returns to lists the book, and the reader opens its file.
        assertFalse(readFromShelf(download, "foxgarden").isFinishing());

        DownloadActivity again = Robolectric.buildActivity(DownloadActivity.class, download.getIntent()).setup().get();
        again.findViewById(R.id.book_download).performClick();
        assertEquals("已经下载过！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBrokenDownloadFailsAndStaysOffTheShelf() throws Exception {
        DownloadActivity download = downloadScreen();
        View button = download.findViewById(R.id.book_download);
        String url = System.getProperty(GetServerUrl.PROPERTY);
        String[] answers = {
                // A whole answer that is no zip.
                "HTTP/1.1 200 OK\r\nContent-Length: 9\r\nConnection: close\r\n\r\nnot a zip",
                // The connection drops in the middle of the archive.
                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\nPK\u0003\u0004"};
        for (String answer : answers) {
            ShadowToast.reset();
            try (ServerSocket broken = answering(answer)) {
                System.setProperty(GetServerUrl.PROPERTY, "http://127.0.0.1:" + broken.getLocalPort());
                button.performClick();
                Backend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && button.isEnabled());
            } finally {
                System.setProperty(GetServerUrl.PROPERTY, url);
            }
            assertEquals("下载失败,检测网络连接是否正常。", ShadowToast.getTextOfLatestToast());
            assertFalse(download.isFinishing());
        }
        // Nothing went to the shelf, so the book downloads again.
        button.performClick();
        Backend.idleUntil(() -> "下载完成，请到书架查看".equals(ShadowToast.getTextOfLatestToast()));
    }
}
