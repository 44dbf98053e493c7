/*
 * Tests for the emoji helpers check that text views and the edit text turn emoji characters into
 * image spans, and that keyboard pages record tapped emojis in the RecentEmojis list. The
 * RecentEmojis singleton is dropped before each test so recents never carry over between tests. It
 * is dropped again mid-test to show that recents survive a fresh instance.
 */
package com.raldatix.chatheatwhtsappnobluetick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper.EmojiKeyboardView;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper.EmojiconEditText;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper.EmojiconTextView;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper.RecentEmojiKeyboardView;
import com.raldatix.chatheatwhtsappnobluetick.ChatHeadEmojiKeyboard.helper.RecentEmojis;
import com.raldatix.chatheatwhtsappnobluetick.emoji.model.Emojicon;
import com.raldatix.chatheatwhtsappnobluetick.emoji.model.EmojiconData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmojiTest {

    private static final String GRIN = EmojiconData.DATA[0].getEmoji();

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resetRecents();
    }

    // Drops the RecentEmojis singleton, as a restart of the app does.
    private static void resetRecents() throws Exception {
        // The field is private and found by name, so renaming sInstance in RecentEmojis makes this
        // throw NoSuchFieldException.
        Field instance = RecentEmojis.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static DynamicDrawableSpan[] spans(CharSequence text) {
        // Emoji images show up as DynamicDrawableSpan, so only that span type is counted.
        return ((Spanned) text).getSpans(0, text.length(), DynamicDrawableSpan.class);
    }

    private static List<String> emojis(List<Emojicon> list) {
        List<String> result = new ArrayList<String>();
        for (Emojicon emojicon : list) {
            result.add(emojicon.getEmoji());
        }
        return result;
    }

    private static void tap(EmojiKeyboardView page, int position) {
        GridView grid = page.rootView.findViewById(R.id.Emoji_GridView);
        // The cell view for the position is built through the adapter and clicked, with no need to
        // lay out the grid.
        grid.getAdapter().getView(position, null, grid).performClick();
    }

    @Test
    public void textViewShowsEmojiAsImageUnlessSystemDefault() {
        EmojiconTextView view = (EmojiconTextView) View.inflate(context, R.layout.emoji_keyboard_item, null);
        view.setText("Hi " + GRIN);
        DynamicDrawableSpan[] spans = spans(view.getText());
        assertEquals(1, spans.length);
        // "Hi " is three characters long, so the one emoji's span starts at index 3.
        assertEquals(3, ((Spanned) view.getText()).getSpanStart(spans[0]));
        assertNotNull(spans[0].getDrawable());

        view.setUseSystemDefault(true);
        view.setText("Hi " + GRIN);
        // With the system default on, the text keeps its plain characters and gets no spans.
        assertEquals(0, spans(view.getText()).length);
        assertEquals("Hi " + GRIN, view.getText().toString());
    }

    @Test
    public void emojiTypedIntoEditTextBecomesImage() {
        EmojiconEditText edit = new EmojiconEditText(context, null);
        // Text is committed through the input connection, as a keyboard would send it, rather than
        // set with setText.
        edit.onCreateInputConnection(new EditorInfo()).commitText("Hi " + GRIN, 1);
        assertEquals(1, spans(edit.getText()).length);
    }

    @Test
    public void tappedEmojiLandsInRecentsMostRecentFirstAndIsKept() throws Exception {
        RecentEmojiKeyboardView recentPage = new RecentEmojiKeyboardView(context, null, null, null, false);
        EmojiKeyboardView page = new EmojiKeyboardView(context, EmojiconData.DATA, recentPage, null, false);
        tap(page, 0);
        tap(page, 3);
        tap(page, 0);

        // Taps on 0, 3 and 0 give two entries, not three. The repeat moves entry 0 back to the
        // front, giving [0, 3].
        List<String> expected = Arrays.asList(GRIN, EmojiconData.DATA[3].getEmoji());
        ListAdapter shown = ((GridView) recentPage.rootView.findViewById(R.id.Emoji_GridView)).getAdapter();
        assertEquals(2, shown.getCount());
        assertEquals(GRIN, ((Emojicon) shown.getItem(0)).getEmoji());
        assertEquals(expected, emojis(RecentEmojis.getInstance(context)));

        resetRecents();
        // A new singleton returns the same list, so the recents must have been saved outside the
        // dropped instance.
        assertEquals(expected, emojis(RecentEmojis.getInstance(context)));
    }
}
