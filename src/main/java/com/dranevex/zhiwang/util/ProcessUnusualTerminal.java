/*
 * Keeps a record in shared preferences of which activity to reopen, plus a JSON snapshot and a
 * timed flag. startMonitoring stores the target key, the flag and a start time. isKillPending is
 * true only while the flag is set and less than five minutes have passed. launchTarget opens the
 * activity that Config.activityMap maps the stored key to, and clearState removes the target, flag
 * and snapshot.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.content.Intent;

import com.dranevex.zhiwang.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessUnusualTerminal {
	public static void launchTarget(Context context){
		String clsName = SharedPrefsUtil.getString("target");
		Intent intent = new Intent(context, Config.activityMap.get(clsName));
		context.startActivity(intent);
	}
	public static void startMonitoring(String clsName){
        SharedPrefsUtil.putBoolean("maybe_kill", true);
        SharedPrefsUtil.putString("target", clsName);
        SharedPrefsUtil.putLong("start_time", System.currentTimeMillis());
	}
	public static void saveLegacyData(JSONObject obj){
		SharedPrefsUtil.putString("legacy", obj.toString());
	}
	public static boolean isKillPending(){
		boolean maybeKill = SharedPrefsUtil.getBoolean("maybe_kill");
        long startTime = SharedPrefsUtil.getLong("start_time");
        long currentTime = System.currentTimeMillis();
        // The window is 5 × 60 × 1000 = 300000 ms; a start time later than the current clock gives
        // a negative difference and still counts as pending.
        if(maybeKill && currentTime - startTime < 5 * 60 * 1000){
        	return true;
        }
        return false;
	}
	public static JSONObject getLegacyData(){
		JSONObject legacyObj = null;
		// Returns null when no snapshot is stored or when the stored string fails to parse.
		if(SharedPrefsUtil.hasKey("legacy")){
			String str = SharedPrefsUtil.getString("legacy");
			try {
				legacyObj = new JSONObject(str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return legacyObj;
	}
	public static void clearState(){
		String[] keysDel = new String[]{"target", "maybe_kill", "legacy"};
        SharedPrefsUtil.removeKeys(keysDel);
	}
}
