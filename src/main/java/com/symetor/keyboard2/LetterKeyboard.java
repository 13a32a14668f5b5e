/*
 * Builds a vertical four-row lowercase letter keyboard whose shift key flips the case of the
 * letter keys. The constructor walks one index through the letter array to fill rows of 10, 9 and
 * 7 letter keys, wrapping each in track() before adding it. It adds the shift key, the image key
 * and the bottom-row keys without track(). The shift listener keeps the upperCase flag, relabels
 * every key from getCacheKeys, and swaps its own images.
 */
package com.symetor.keyboard2;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.symetor.keyboard.widget.KeyButton;
import com.symetor.keyboard.widget.KeyRow;
import com.symetor.keyboard.widget.KeyboardController;
import com.symetor.keyboard.widget.KeyboardHost;
import com.symetor.keyboard.widget.KeyboardPanel;
import com.symetor.keyboard.widget.ResourceLoader;

public class LetterKeyboard extends KeyboardPanel {

    /**
     * The rows consume all 26 letters in array order (10 + 9 + 7), so the array length must match
     * the number of letter keys or an index runs past the end.
     */
    private static String[] letters = new String[]{"a", "b", "c", "d", "e",
            "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
    LinearLayout.LayoutParams rowParams;
    /**
     * Cursor into letters, shared by every letter key. In letters[keyIndex], letters[keyIndex++]
     * Java evaluates left to right, so with keyIndex 0 both label and value are "a", and the
     * cursor then moves to 1.
     */
    int keyIndex = 0;
    /**
     * Case state flipped by the shift listener; false matches the lowercase array.
     */
    private boolean upperCase = false;

    public LetterKeyboard(Context context) {
        super(context);
        setKeys(letters);
        setOrientation(LinearLayout.VERTICAL);
        // Field initialisers have already run, so this only restates that the first key reads "a".
        keyIndex = 0;

        KeyRow row1 = new KeyRow(getContext());
        // First row: indices 0 to 9, "a" to "j".
        row1.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        addView(row1);

        KeyRow row2 = new KeyRow(getContext(), 0.1f);
        // Second row: indices 10 to 18, "k" to "s".
        row2.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        addView(row2);

        KeyRow row3 = new KeyRow(getContext());
        // The shift key is built outside track() and has an empty label; the listener below
        // changes only its images.
        KeyboardHost capButton = new KeyButton(
                getContext(),
                "",
                null,
                115, 0.95f,
                ResourceLoader.loadDrawable("upcase_before.9.png"), ResourceLoader.loadDrawable("upcase_click.9.png")
        );
        row3.addKey(capButton);
        // Indices 19 to 25, "t" to "z"; after this row keyIndex equals 26.
        row3.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row3.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row3.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row3.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row3.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row3.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row3.addKey(track(new KeyboardController(getContext(), letters[keyIndex], letters[keyIndex++], 0, 1f)));
        row3.addKey(new KeyButton(
                getContext(),
                "",
                null,
                67, 0.95f,
                ResourceLoader.loadDrawable("letter_delete_before.9.png"), ResourceLoader.loadDrawable("letter_delete_click.9.png")
        ));
        addView(row3);

        KeyRow row4 = new KeyRow(getContext());
        // The bottom row holds two labelled keys with null values on either side of the space key,
        // and none of the three is tracked.
        KeyboardHost fuhaoButton = new KeyButton(getContext(), ".?123", null, 78, 1f);
        row4.addKey(fuhaoButton);

        // Empty label, but a value of one space and the space key code.
        KeyboardHost spaceButton = new KeyboardController(getContext(), "", " ",
                KeyEvent.KEYCODE_SPACE, 0.65f,
                ResourceLoader.loadDrawable("space_before.9.png"),
                ResourceLoader.loadDrawable("space_clicked.9.png")
        );
        row4.addKey(spaceButton);

        KeyboardHost xiaoxieButton = new KeyButton(getContext(), "#+=", null, 120, 1f);
        row4.addKey(xiaoxieButton);
        addView(row4);

        // Toggles the case of every tracked key and swaps the shift key images
        capButton.setPrivateOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                upperCase = !upperCase;
                // Each key is recased from its current text and value, so two taps take "a" to "A"
                // and back to "a".
                for (KeyboardHost hostProxy : getCacheKeys()) {
                    String text = hostProxy.getText().toString();
                    String value = hostProxy.getValue().toString();
                    hostProxy.setLabels(upperCase ? text.toUpperCase() : text.toLowerCase(),
                            upperCase ? value.toUpperCase() : value.toLowerCase());
                }
                ((KeyboardHost) v).setImages(upperCase ? "upcase_click.9.png" : "upcase_before.9.png", upperCase ? "upcase_before.9.png" : "upcase_click.9.png");
            }
        });

    }
}
