/*
 * Checks that ScrollHelper scrolls the activity's content up by exactly the part of a field the
 * keyboard would cover plus a 10 dp margin. It also checks that restoreScroll returns the scroll
 * to zero.
 */
package com.symetor.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScrollHelperTest {

    @Test
    public void scrollsAFieldAboveTheKeyboardAndBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A zero-height spacer with weight 1 takes all free height, pushing the field to the
        // bottom of the screen.
        layout.addView(new View(activity), new LinearLayout.LayoutParams(10, 0, 1f));
        EditText field = new EditText(activity);
        layout.addView(field);
        activity.setContentView(layout);
        ShadowLooper.idleMainLooper();
        View content = activity.findViewById(android.R.id.content);

        ScrollHelper.init(activity);
        int spaceBelowField = content.getHeight() - field.getBottom();
        // keyboardHeight is known only after init; the keyboard covers the field by however far it
        // reaches above the space below it.
        int overlap = ScrollHelper.keyboardHeight - spaceBelowField;
        assertTrue(overlap > 0);

        ScrollHelper.scrollIntoView(field);
        // 10 dp converted to pixels and cut to an int.
        int padding = (int) (activity.getResources().getDisplayMetrics().density * 10);
        assertEquals(overlap + padding, content.getScrollY());
        ScrollHelper.restoreScroll(field);
        assertEquals(0, content.getScrollY());
    }
}
