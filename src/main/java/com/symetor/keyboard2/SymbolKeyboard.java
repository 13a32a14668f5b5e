/*
 * Builds a vertical four-row symbol keyboard. Its 28 symbols fill rows of 10, 10 and 8 keys by
 * fixed index, each passed through track(). The third row ends in an image key, and the bottom row
 * holds a ".?123" key, a space key and an "ABC" key, none of them tracked. There is no shift key
 * and no case state.
 */
package com.symetor.keyboard2;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.symetor.keyboard.widget.KeyButton;
import com.symetor.keyboard.widget.KeyRow;
import com.symetor.keyboard.widget.KeyboardController;
import com.symetor.keyboard.widget.KeyboardHost;
import com.symetor.keyboard.widget.KeyboardPanel;
import com.symetor.keyboard.widget.ResourceLoader;

public class SymbolKeyboard extends KeyboardPanel {

    /**
     * 28 entries, indices 0 to 27; "\"" is a double quote and "\\" is a single backslash. The rows
     * read fixed indices, so reordering the array reorders the keys, and removing entries makes an
     * index run past the end.
     */
    private final String[] symbols = new String[]{"[", "]", "{", "}", "#",
            "%", "-", "*", "+", "=", "_", "\"", "|", "~", ":", ",", "!", "/",
            "?", "'", "^", "\\", ";", "(", ")", "$", "&", "."};

    public SymbolKeyboard(Context context) {
        super(context);
        // The whole symbol array is handed to the panel before any key is built, as in the other
        // keyboards.
        setKeys(symbols);
        setOrientation(LinearLayout.VERTICAL);

        KeyRow row1 = new KeyRow(getContext());
        // Indices 0 to 9, "[" to "=".
        row1.addKey(track(new KeyboardController(getContext(), symbols[0], symbols[0], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), symbols[1], symbols[1], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), symbols[2], symbols[2], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), symbols[3], symbols[3], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), symbols[4], symbols[4], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), symbols[5], symbols[5], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), symbols[6], symbols[6], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), symbols[7], symbols[7], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), symbols[8], symbols[8], 0, 1f)));
        row1.addKey(track(new KeyboardController(getContext(), symbols[9], symbols[9], 0, 1f)));
        addView(row1);

        KeyRow row2 = new KeyRow(getContext());
        // Indices 10 to 19, "_" to "'".
        row2.addKey(track(new KeyboardController(getContext(), symbols[10], symbols[10], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), symbols[11], symbols[11], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), symbols[12], symbols[12], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), symbols[13], symbols[13], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), symbols[14], symbols[14], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), symbols[15], symbols[15], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), symbols[16], symbols[16], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), symbols[17], symbols[17], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), symbols[18], symbols[18], 0, 1f)));
        row2.addKey(track(new KeyboardController(getContext(), symbols[19], symbols[19], 0, 1f)));
        addView(row2);

        KeyRow row3 = new KeyRow(getContext());
        // Indices 20 to 27, "^" to ".": only eight symbols, followed by the image key.
        row3.addKey(track(new KeyboardController(getContext(), symbols[20], symbols[20], 0, 1f)));
        row3.addKey(track(new KeyboardController(getContext(), symbols[21], symbols[21], 0, 1f)));
        row3.addKey(track(new KeyboardController(getContext(), symbols[22], symbols[22], 0, 1f)));
        row3.addKey(track(new KeyboardController(getContext(), symbols[23], symbols[23], 0, 1f)));
        row3.addKey(track(new KeyboardController(getContext(), symbols[24], symbols[24], 0, 1f)));
        row3.addKey(track(new KeyboardController(getContext(), symbols[25], symbols[25], 0, 1f)));
        row3.addKey(track(new KeyboardController(getContext(), symbols[26], symbols[26], 0, 1f)));
        row3.addKey(track(new KeyboardController(getContext(), symbols[27], symbols[27], 0, 1f)));
        // Same images, code 67 and weight 0.95f as the matching key in LetterKeyboard's third row.
        row3.addKey(new KeyButton(
                getContext(),
                "",
                null,
                67, 0.95f,
                ResourceLoader.loadDrawable("letter_delete_before.9.png"),
                ResourceLoader.loadDrawable("letter_delete_click.9.png")
        ));
        addView(row3);

        KeyRow row4 = new KeyRow(getContext());
        // Built exactly like LetterKeyboard's ".?123" key, with code 78.
        KeyboardHost fuhaoButton = new KeyButton(getContext(), ".?123", null, 78, 1f);
        row4.addKey(fuhaoButton);

        // Weight 0.5f here against 0.65f on the letter keyboard; the value is one space with the
        // space key code.
        KeyboardHost spaceButton = new KeyboardController(getContext(), "", " ",
                KeyEvent.KEYCODE_SPACE, 0.5f,
                ResourceLoader.loadDrawable("space_before.9.png"),
                ResourceLoader.loadDrawable("space_clicked.9.png")
        );
        row4.addKey(spaceButton);

        // Code 180 matches NumberKeyboard's "Abc" key, not the "#+=" key the letter keyboard has
        // in this position.
        KeyboardHost xiaoxieButton = new KeyButton(getContext(), "ABC", null, 180, 1f);
        row4.addKey(xiaoxieButton);
        addView(row4);

    }
}
