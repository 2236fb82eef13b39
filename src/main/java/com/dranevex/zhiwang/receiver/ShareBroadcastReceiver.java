/*
 * On any broadcast it submits the shareUrl and shareContent fields through
 * MoreHttper.submitTokenTarget, with null as the first argument, and then shows a long toast. Any
 * exception from either step is printed and swallowed.
 */
package com.dranevex.zhiwang.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dranevex.zhiwang.http.MoreHttper;

public class ShareBroadcastReceiver extends BroadcastReceiver {
	public ShareBroadcastReceiver(){
	}
    String shareUrl;
    String shareContent;
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			MoreHttper.submitTokenTarget(null, shareUrl, shareContent);
			Toast.makeText(context, "12312", Toast.LENGTH_LONG).show();
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}

}
