/*
 * Shows a title and a scrollable body passed in as intent extras, with a close button that ends
 * the screen. Callers build the launch intent with createIntent, and onCreate reads the extras
 * back through setupViews.
 */
package com.dranevex.zhiwang.activity.pension;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.util.StringUtil;

@Layout(R.layout.activity_cover)
public class CoverActivity extends BaseActivity {

	@InjectView(R.id.title)
	TextView titleText;

	@InjectView(R.id.content)
	TextView contentText;
	
	@InjectView(R.id.close)
	ImageView closeButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs only after super.onCreate returns, because setupViews uses the @InjectView fields.
		this.setupViews();

	}

	/**
	 * The extra keys "title" and "content" must match the ones setupViews reads, or the
	 * screen shows empty text.
	 */
	public static Intent createIntent(Context context, String title, String content) {
		Intent intent = new Intent(context, CoverActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("content", content);
	    
		return intent;
	}
	
	/**
	 * 显示标题和内容，点击关闭按钮退出
	 */
	private void setupViews() {

		String title = getIntent().getStringExtra("title");
		String content = getIntent().getStringExtra("content");
		// The body is first passed through StringUtil.concatNonEmpty with a blank-line separator,
		// and that result is what the screen shows.
		content = StringUtil.concatNonEmpty(content, "\n\n");

		titleText.setText(title);
		contentText.setText(content);
		// Lets the TextView scroll its own text when the body is taller than the view, so no
		// ScrollView is needed.
		contentText.setMovementMethod(ScrollingMovementMethod.getInstance()); 
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishes only this activity, so the user returns to whichever screen launched
				// it.
				finish();
			}
		});
		
	}

}
