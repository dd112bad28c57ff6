/*
 * Drives the dictionary screens against the stub backend: word search with its popup and speech,
 * the bookmark list, text translation, word taps in GetWordTextView and the network type helper.
 * Popups are read from the application shadow's latest popup window. Each look-up therefore waits
 * until that window differs from the one seen before the action, so a stale popup never passes a
 * check.
 */
package com.lws.allenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calrirex.listen.Backend;
import com.calrirex.listen.R;
import com.lws.allenglish.controller.activities.BookmarkActivity;
import com.lws.allenglish.controller.activities.SearchWordActivity;
import com.lws.allenglish.controller.activities.TrandslationActivity;
import com.lws.allenglish.util.common.NetWorkUtils;
import com.lws.allenglish.view.GetWordTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LookupTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String text(PopupWindow popup, int id) {
        return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
    }

    private static void search(SearchWordActivity activity, String word) {
        ((EditText) activity.findViewById(R.id.search_edit)).setText(word);
        activity.findViewById(R.id.search_btn).performClick();
    }

    private static PopupWindow searchPopup(SearchWordActivity activity, String word) {
        // Saving the current popup lets the wait tell a new look-up result from the previous one.
        PopupWindow before = popup();
        search(activity, word);
        Backend.idleUntil(() -> popup() != before);
        assertTrue(popup().isShowing());
        return popup();
    }

    @Test
    public void searchShowsWordsAndRefusesEmptyOrUnknown() {
        SearchWordActivity activity = Robolectric.buildActivity(SearchWordActivity.class).setup().get();
        PopupWindow book = searchPopup(activity, "book");
        assertEquals("book", text(book, R.id.popup_word));
        assertEquals("/bʊk/", text(book, R.id.popup_phonetic));
        assertTrue(text(book, R.id.popup_meanings).contains("书籍"));
        book.getContentView().findViewById(R.id.popup_speak).performClick();
        // The speak button passes the word to TextToSpeech, as the shadow's last spoken text
        // shows.
        assertEquals("book", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // Surrounding spaces are trimmed and the word is lowercased before the look-up, giving
        // "apple".
        PopupWindow apple = searchPopup(activity, " Apple ");
        assertEquals("apple", text(apple, R.id.popup_word));
        assertEquals("n. 苹果", text(apple, R.id.popup_meanings));

        // A blank entry is refused at once by toast, with no request made.
        search(activity, "  ");
        assertEquals("请输入要查询的单词！", ShadowToast.getTextOfLatestToast());
        search(activity, "qwertyx");
        Backend.idleUntil(() -> "没有找到这个单词！".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown word gets only a toast; no popup opens, so the latest window is still the
        // apple one.
        assertTrue(popup() == apple);
    }

    @Test
    public void bookmarkedWordListedAndLookedUpAgain() {
        SearchWordActivity search = Robolectric.buildActivity(SearchWordActivity.class).setup().get();
        searchPopup(search, "story").getContentView().findViewById(R.id.popup_bookmark).performClick();
        // The popup's bookmark button adds "story" to the word book.
        assertEquals("已加入单词本", ShadowToast.getTextOfLatestToast());

        BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.bookmark_list);
        // The list holds just the word bookmarked above, and its adapter item is the plain word
        // string.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("story", list.getAdapter().getItem(0));
        PopupWindow before = popup();
        // Clicking a bookmarked row looks the word up again and opens a new popup with its
        // meaning.
        list.performItemClick(null, 0, 0);
        Backend.idleUntil(() -> popup() != before);
        assertEquals("n. 故事；小说", text(popup(), R.id.popup_meanings));
    }

    @Test
    public void translatesTypedTextAndGivenText() {
        TrandslationActivity typed = Robolectric.buildActivity(TrandslationActivity.class).setup().get();
        ((EditText) typed.findViewById(R.id.translate_edit)).setText("Hello world!");
        typed.findViewById(R.id.translate_btn).performClick();
        TextView typedResult = typed.findViewById(R.id.translate_result);
        Backend.idleUntil(() -> "你好 世界!".equals(typedResult.getText().toString()));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrandslationActivity.class)
                .putExtra("translate", "Reading a good book, zebra.");
        // Text given in the "translate" extra is translated during setup, without a button click.
        // The stub keeps punctuation and leaves the unknown "zebra" unchanged.
        TrandslationActivity given = Robolectric.buildActivity(TrandslationActivity.class, intent).setup().get();
        TextView givenResult = given.findViewById(R.id.translate_result);
        Backend.idleUntil(() -> "阅读 一 好的 书, zebra.".equals(givenResult.getText().toString()));
    }

    @Test
    public void wordTapReportsWholeWordAndNothingOffLetters() {
        GetWordTextView view = new GetWordTextView(RuntimeEnvironment.getApplication());
        view.setText("Hello, world\nread the book");
        List<String> words = new ArrayList<>();
        view.setOnWordClickListener(words::add);
        // Whole words report themselves, even across the newline, while the tap on "," reports
        // nothing, so the list holds three words.
        WordTap.tap(view, "Hello");
        WordTap.tap(view, ",");
        WordTap.tap(view, "world");
        WordTap.tap(view, "book");
        assertEquals("[Hello, world, book]", words.toString());
    }

    @Test
    public void networkTypeNameIsDisconnectOnlyWithoutNetwork() {
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(NetWorkUtils.getNetworkTypeName(app).equals("disconnect"));
        // The default shadow has an active network; with it set to null, the helper returns
        // "disconnect".
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("disconnect", NetWorkUtils.getNetworkTypeName(app));
    }
}
