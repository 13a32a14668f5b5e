/*
 * Runs the secure keyboard popup end to end in Robolectric. Touching a bound EditText shows the
 * KeyboardWindow popup, and taps on panel keys type masked dots into the field while SafeChars
 * keeps the real characters. The Done and Cancel keys hide the popup. The SafePlain listener
 * records each callback in reports, whose order the test compares, and each click is followed by
 * idling the main looper so posted work has run before the checks.
 */
package com.symetor.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.symetor.Interface.SafeChars;
import com.symetor.Interface.SafePlain;
import com.symetor.keyboard.widget.KeyboardHost;
import com.symetor.keyboard.widget.ResourceLoader;
import com.symetor.keyboard2.LetterKeyboard;
import com.symetor.keyboard2.NumberKeyboard;
import com.symetor.keyboard2.SymbolKeyboard;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KeyboardWindowTest {

    private final List<String> reports = new ArrayList<String>();

    private final SafePlain plain = new SafePlain() {
        public void getShowState(boolean isShowing) {
            reports.add("show " + isShowing);
        }

        public void getPlain(String text) {
            reports.add("plain " + text);
        }
    };

    /**
     * A depth-first search that skips invisible views and their subtrees, so it finds keys only on
     * the panel currently shown. A label is compared through KeyboardHost, so text may be given
     * only when type is a KeyboardHost class.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((KeyboardHost) view).getText().toString()))
                && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tap(View keyboard, String label) {
        find(keyboard, KeyboardHost.class, label).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (5, 5) is enough to bring up the keyboard; no ACTION_UP is sent.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Follows child indexes from group downward; for example, (2, 0) is the first child of the
     * third row.
     */
    private static View child(View group, int... path) {
        for (int index : path) {
            group = ((ViewGroup) group).getChildAt(index);
        }
        return group;
    }

    @Test
    public void typesMaskedSwitchesPanelsShiftsDeletesAndHides() {
        // A bare Activity holding only the field, set up and idled so the view is attached before
        // the touch.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout content = new LinearLayout(activity);
        EditText field = new EditText(activity);
        content.addView(field);
        activity.setContentView(content);
        ShadowLooper.idleMainLooper();

        SafeChars safeChars = new SafeChars();
        KeyboardWindow keyboardWindow = new KeyboardWindow(activity);
        keyboardWindow.configure(true, safeChars);
        keyboardWindow.bindEditText(field, plain);

        touch(field);
        // The newest popup the application has shown is the keyboard.
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(keyboardWindow.isShowing());
        assertEquals("[show true]", reports.toString());
        View keyboard = popup.getContentView();
        assertNotNull(find(keyboard, NumberKeyboard.class, null));

        tap(keyboard, "1");
        tap(keyboard, "Abc");
        assertNotNull(find(keyboard, LetterKeyboard.class, null));
        // Laid out at the popup's size, every letter row is on the panel.
        keyboard.measure(View.MeasureSpec.makeMeasureSpec(popup.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(popup.getHeight(), View.MeasureSpec.EXACTLY));
        keyboard.layout(0, 0, popup.getWidth(), popup.getHeight());
        LetterKeyboard letters = find(keyboard, LetterKeyboard.class, null);
        for (int i = 0; i < letters.getChildCount(); i++) {
            View row = letters.getChildAt(i);
            assertTrue(i + ": " + row.getHeight(), row.getHeight() > 0 && row.getBottom() <= letters.getHeight());
        }
        tap(keyboard, "a");
        // Row 2, child 0 of the letter panel is the shift key: pressing it once makes the capital
        // A available, and pressing it again brings back the lower-case z.
        View shift = child(find(keyboard, LetterKeyboard.class, null), 2, 0);
        shift.performClick();
        tap(keyboard, "A");
        shift.performClick();
        assertNotNull(find(keyboard, KeyboardHost.class, "z"));
        tap(keyboard, "#+=");
        SymbolKeyboard symbols = find(keyboard, SymbolKeyboard.class, null);
        assertNotNull(symbols);
        tap(keyboard, "#");
        // Four characters have been typed, 1, a, A and #, each shown as one dot.
        assertEquals("....", field.getText().toString());
        // Row 2, child 8 of the symbol panel removes the last character, the #, from both the
        // field and SafeChars.
        child(symbols, 2, 8).performClick();
        assertEquals("...", field.getText().toString());
        assertEquals("1aA", safeChars.getPlainChars());

        // Done: the first-row key on the right of the title.
        child(keyboard, 0, 2).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isShowing());
        assertFalse(keyboardWindow.isShowing());
        // Hiding reports show false first, then the field's masked text rather than the typed
        // characters.
        assertEquals("[show true, show false, plain ...]", reports.toString());

        // Shown again, the field starts empty; Cancel hides it.
        touch(field);
        assertTrue(popup.isShowing());
        assertEquals("", field.getText().toString());
        child(keyboard, 0, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isShowing());
        // Cancel also adds one report after show false, which is why it is second to last.
        assertEquals("show false", reports.get(reports.size() - 2));
    }

    @Test
    public void everyKeyImageLoadsFromTheJar() {
        String[] names = {"kb_background.9.png", "cancel_before.9.png", "cancel_clicked.9.png",
                "finish_before.9.png", "finish_clicked.9.png", "upcase_before.9.png", "upcase_click.9.png",
                "letter_delete_before.9.png", "letter_delete_click.9.png", "space_before.9.png",
                "space_clicked.9.png", "num_space_before.9.png", "num_space_click.9.png",
                "fuhao_delete_before.9.png", "fuhao_delete_click.9.png"};
        for (String name : names) {
            // Each name is loaded through ResourceLoader, and a null result names the missing
            // image.
            assertNotNull(name, ResourceLoader.loadDrawable(name));
        }
    }
}
