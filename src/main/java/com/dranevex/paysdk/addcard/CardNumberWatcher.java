/*
 * Reformats the card-number field into four-digit groups separated by spaces, and copies the
 * number without spaces into the owner's cardInfo. beforeTextChanged records the old length and
 * space count and empties the buffer. onTextChanged copies the new text and requests formatting
 * when the length changed and exceeds three. afterTextChanged then rebuilds the text. Its own
 * setText re-enters all three callbacks while formatting is still true, which makes the nested
 * onTextChanged clear the flag instead of asking for a second reformat.
 */
package com.dranevex.paysdk.addcard;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

final class CardNumberWatcher implements TextWatcher {
    int currentLength;
    boolean formatting;
    int cursorPos;
    int lastLength;
    int spaceCount;
    private StringBuffer digits;
    private char[] formattedChars;

    final AddBankCardProxy owner;
    final EditText editText;

    CardNumberWatcher(AddBankCardProxy proxy, EditText editText) {
        this.owner = proxy;
        this.editText = editText;
        this.lastLength = 0;
        this.currentLength = 0;
        this.formatting = false;
        this.cursorPos = 0;
        this.digits = new StringBuffer();
        this.spaceCount = 0;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (this.formatting) {
            this.cursorPos = this.editText.getSelectionEnd();
            int i = 0;
            // Strips every space. deleteCharAt shifts the later characters left, so i advances
            // only past non-spaces.
            while (i < this.digits.length()) {
                if (this.digits.charAt(i) == ' ')
                    this.digits.deleteCharAt(i);
                else {
                    i++;
                }
            }
            // regroup the digits into blocks of four separated by spaces
            int j = 0;
            for (int k = 0; k < this.digits.length(); k++) {
                // The insert indices count spaces already inserted, and the loop bound grows with
                // each insert. Sixteen digits become 1234 5678 9012 3456, 19 characters.
                if ((k == 4) || (k == 9) || (k == 14) || (k == 19)) {
                    this.digits.insert(k, ' ');
                    j++;
                }
            }
            // Moves the cursor right by the number of added spaces. Typing a fifth digit after
            // "1234" gives cursor 5, j 1 and spaceCount 0, so the cursor lands at 6, the end of
            // "1234 5".
            if (j > this.spaceCount) {
                this.cursorPos = (j - this.spaceCount + this.cursorPos);
            }
            this.formattedChars = new char[this.digits.length()];
            this.digits.getChars(0, this.digits.length(), this.formattedChars, 0);
            String formattedText = this.digits.toString();
            // Clamps the cursor into the new text so setSelection gets a valid index.
            if (this.cursorPos > formattedText.length())
                this.cursorPos = formattedText.length();
            else if (this.cursorPos < 0)
                this.cursorPos = 0;
            this.editText.setText(formattedText);
            Selection.setSelection(this.editText.getText(), this.cursorPos);
            this.formatting = false;
        }
        // As in the owner's shared watcher, text with '*' and changes while the field is unfocused
        // are not copied. The stored number has its spaces removed before validation reads it.
        if (!s.toString().contains("*")) {
            if (this.owner.cardNumberEdit.isFocused()) {
                this.owner.cardInfo.cardNo = s.toString().trim().replace(" ", "");
                AddBankCardProxy.setClearButtonVisible(this.owner.cardInfo.cardNo, this.owner.clearCardButton);
            }
        }
        // Button gating matches the owner's afterTextChanged: get-code only when no countdown
        // runs, submit always.
        if (this.owner.countdown == 0)
            this.owner.getCodeButton.setEnabled(this.owner.isCardInfoValid());
        this.owner.submitButton.setEnabled(this.owner.isSubmitReady());
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        this.lastLength = s.length();
        if (this.digits.length() > 0) {
            this.digits.delete(0, this.digits.length());
        }
        this.spaceCount = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ' ') {
                this.spaceCount = (1 + this.spaceCount);
            }
        }
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        this.currentLength = s.length();
        this.digits.append(s.toString());
        // Only a real length change beyond three characters asks for a reformat, so a same-length
        // replacement leaves the text as it is.
        if ((this.currentLength != this.lastLength) && (this.currentLength > 3) && (!this.formatting)) {
            this.formatting = true;
            return;
        }
        this.formatting = false;
    }
}
