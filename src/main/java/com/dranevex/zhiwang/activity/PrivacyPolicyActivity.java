/*
 * Shows a full-screen privacy consent screen that cannot be left with the back key. Agreeing
 * stores the privacy_policy flag, opens WelcomeActivity or TabContainerActivity depending on the
 * next_activity extra, and finishes. Disagreeing only shows an explanatory dialog. The policy name
 * becomes a clickable link when cached AboutUsUrls are available.
 */
package com.dranevex.zhiwang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AboutUsUrls;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.Util;

public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // Defaults to 1, so a missing extra leads to TabContainerActivity; only 2 selects
        // WelcomeActivity.
        final int next = getIntent().getIntExtra("next_activity", 1);
        final int tab = getIntent().getIntExtra("tab", 0);
        setContentView(R.layout.activity_privacy_policy);
        final Button agree = (Button) findViewById(R.id.btn_agree);
        Button notAgree = (Button) findViewById(R.id.btn_not_agree);
        notAgree.setOnClickListener(v -> {
            DialogUtil.buildMessageDialog(this, "您需同意《示例理财隐私政策》方可使用本软件中的产品和服务", "我知道了", (dialog, which) -> dialog.dismiss());
        });
        agree.setOnClickListener(v -> {
            SharedPrefsUtil.putBoolean("privacy_policy", true);
            if (next == 2) {
                startActivityWithExtras(WelcomeActivity.class);
            } else {
                Intent intent = new Intent(this, TabContainerActivity.class);
                // Only tabs 0 to 4 are forwarded; for example, tab 7 is dropped and
                // TabContainerActivity uses its own default.
                if (tab > -1 && tab < 5) {
                    intent.putExtra("tab", tab);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
            // Finishing removes this screen from the back stack, so it is not returned to after
            // agreeing.
            finish();
        });
        TextView policy = (TextView) findViewById(R.id.tv_privacy);
        AboutUsUrls urls = SharedPrefsUtil.getAboutUsUrls();
        if (urls != null) {
            String contents = "关个人信息收集、使用等更详细的约定请阅读《示例理财隐私政策》全文。我们承诺会不断完善安全技术和制度措施，确保您个人信息的安全。";
            String linkName = "《示例理财隐私政策》";
            CharSequence spanned = Util.highlightClickableText(this, contents, linkName, urls.zhiwang_privacy_policy_url);
            policy.setMovementMethod(LinkMovementMethod.getInstance());
            policy.setText(spanned);
        } else {
            policy.setText("关个人信息收集、使用等更详细的约定请阅读《示例理财隐私政策》全文。我们承诺会不断完善安全技术和制度措施，确保您个人信息的安全。");
        }
    }

    @Override
    public void onBackPressed() {
        // 屏蔽返回键，必须选择同意或不同意
    }

}
