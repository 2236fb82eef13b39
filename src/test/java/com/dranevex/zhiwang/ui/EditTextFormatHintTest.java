package com.dranevex.zhiwang.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevex.zhiwang.util.RuleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Phone and identity fields show their format hint only while the text breaks the rule; the
 * spaces the phone formatter inserts do not count.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTextFormatHintTest {

    @Test
    public void hintFollowsTheRule() {
        EditText phone = new EditText(RuntimeEnvironment.getApplication());
        TextView phoneHint = new TextView(RuntimeEnvironment.getApplication());
        phone.addTextChangedListener(new PhoneTextWatcher(phone));
        phone.addTextChangedListener(new EditTextFormatHint(phoneHint, "verify_phone", RuleUtil.RULES));

        phone.setText("138");
        assertEquals(View.VISIBLE, phoneHint.getVisibility());
        phone.setText("13812345678");
        assertEquals("138 1234 5678", phone.getText().toString());
        assertEquals(View.GONE, phoneHint.getVisibility());
        phone.setText("23812345678");
        assertEquals(View.VISIBLE, phoneHint.getVisibility());
        phone.setText("");
        assertEquals(View.GONE, phoneHint.getVisibility());

        EditText identity = new EditText(RuntimeEnvironment.getApplication());
        TextView identityHint = new TextView(RuntimeEnvironment.getApplication());
        identity.addTextChangedListener(new EditTextFormatHint(identityHint, "identity_id", RuleUtil.RULES));
        identity.setText("11010519491231002X");
        assertEquals(View.GONE, identityHint.getVisibility());
        identity.setText("1101051949123100");
        assertEquals(View.VISIBLE, identityHint.getVisibility());
    }
}
