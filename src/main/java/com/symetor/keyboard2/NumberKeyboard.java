/*
 * Builds a numeric keypad as one horizontal row of three columns: a symbol column, a 3 by 4 digit
 * block, and a column holding an image key and more symbols. The digit array is handed to the
 * panel, and only the ten digit keys pass through track(); the "@" key, the space key and both
 * side columns are added directly.
 */
package com.symetor.keyboard2;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetor.keyboard.widget.CharKey;
import com.symetor.keyboard.widget.KeyButton;
import com.symetor.keyboard.widget.KeyGroup;
import com.symetor.keyboard.widget.KeyRow;
import com.symetor.keyboard.widget.KeyboardPanel;
import com.symetor.keyboard.widget.ResourceLoader;

public class NumberKeyboard extends KeyboardPanel {

    /**
     * The order follows the block: the first nine digits fill three rows of three, and "0" sits in
     * the middle of the fourth row between "@" and space.
     */
    private final String[] digits = new String[]{"1", "2", "3", "4", "5",
            "6", "7", "8", "9", "0"};
    /**
     * Indices 0 to 3 go to the left column, and 4 and 5 go to the right one.
     */
    private final String[] symbols = new String[]{"/", "?", "!", ":", ",", "."};

    public NumberKeyboard(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setKeys(digits);

        // 初始化
        KeyRow mainRow = new KeyRow(getContext());

        KeyGroup symbolCol1 = new KeyGroup(getContext(), 1.0f);    //   {"/", "?", "!", ":"}
        symbolCol1.addRow(new KeyButton(getContext(), symbols[0], symbols[0], 0, 1f));
        symbolCol1.addRow(new KeyButton(getContext(), symbols[1], symbols[1], 0, 1f));
        symbolCol1.addRow(new KeyButton(getContext(), symbols[2], symbols[2], 0, 1f));
        symbolCol1.addRow(new KeyButton(getContext(), symbols[3], symbols[3], 0, 1f));
        // The fifth key in the left column is a labelled key with a null value, like the "符" key
        // at the bottom right.
        symbolCol1.addRow(new KeyButton(getContext(), "Abc", null, 180, 1f));
        mainRow.addKey(symbolCol1);

        // The digit block gets weight 0.40f against 1.0f for each side column, and each of its
        // rows is built with 0f.
        KeyGroup blockCol = new KeyGroup(getContext(), 0.40f);
        KeyRow row1 = new KeyRow(getContext(), 0f);
        row1.addKey(track(new CharKey(getContext(), digits[0], digits[0], 0, 1f)));
        row1.addKey(track(new CharKey(getContext(), digits[1], digits[1], 0, 1f)));
        row1.addKey(track(new CharKey(getContext(), digits[2], digits[2], 0, 1f)));
        blockCol.addRow(row1);
        KeyRow row2 = new KeyRow(getContext(), 0f);
        row2.addKey(track(new CharKey(getContext(), digits[3], digits[3], 0, 1f)));
        row2.addKey(track(new CharKey(getContext(), digits[4], digits[4], 0, 1f)));
        row2.addKey(track(new CharKey(getContext(), digits[5], digits[5], 0, 1f)));
        blockCol.addRow(row2);
        KeyRow row3 = new KeyRow(getContext(), 0f);
        row3.addKey(track(new CharKey(getContext(), digits[6], digits[6], 0, 1f)));
        row3.addKey(track(new CharKey(getContext(), digits[7], digits[7], 0, 1f)));
        row3.addKey(track(new CharKey(getContext(), digits[8], digits[8], 0, 1f)));
        blockCol.addRow(row3);
        KeyRow row4 = new KeyRow(getContext(), 0f);
        row4.addKey(new CharKey(getContext(), "@", "@", 0, 1f));
        row4.addKey(track(new CharKey(getContext(), digits[9], digits[9], 0, 1f)));
        // The label is two spaces while the value is a single space; the key also carries two
        // images.
        row4.addKey(new CharKey(getContext(), "  ", " ", 0, 1f, ResourceLoader.loadDrawable("num_space_before.9.png"),
                ResourceLoader.loadDrawable("num_space_click.9.png")));
        blockCol.addRow(row4);

        mainRow.addKey(blockCol);

        KeyGroup symbolCol2 = new KeyGroup(getContext(), 1.0f);
        // The right column starts with an image key that has an empty label and a null value,
        // followed by the last two symbols.
        symbolCol2.addRow(new KeyButton(
                getContext(),
                "",
                null,
                67, 1f,
                ResourceLoader.loadDrawable("fuhao_delete_before.9.png"),
                ResourceLoader.loadDrawable("fuhao_delete_click.9.png")
        ));
        symbolCol2.addRow(new KeyButton(getContext(), symbols[4], symbols[4], 0, 1f));
        symbolCol2.addRow(new KeyButton(getContext(), symbols[5], symbols[5], 0, 1f));
        symbolCol2.addRow(new KeyButton(getContext(), "符", null, 120, 1f));
        mainRow.addKey(symbolCol2);

        addView(mainRow);
    }
}
