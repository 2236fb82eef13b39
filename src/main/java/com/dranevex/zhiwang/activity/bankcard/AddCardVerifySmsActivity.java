/*
 * Declares an activity subclass with no members of its own, tagged with the
 * activity_add_card_verify_sms layout.
 */
package com.dranevex.zhiwang.activity.bankcard;

import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;

@Layout(R.layout.activity_add_card_verify_sms)
public class AddCardVerifySmsActivity extends BaseActivity {

}
