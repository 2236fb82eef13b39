/*
 * Stores Feedback items for one source in a SaveNewGetAllImpl named by the source plus
 * "_feedback", together with a long last-saved timestamp kept as the store's last id.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.bean.Feedback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SNGAFeedbackWrap {

	private SaveNewGetAllImpl store;
	
	public SNGAFeedbackWrap(String source) {
		store = new SaveNewGetAllImpl(source + "_feedback");
	}
	
	public ArrayList<Feedback> getFeedbacks() {
		return store.loadAll(Feedback.class);
	}
	
	public void saveFeedbacks(List<Feedback> feedbacks) {
		if(feedbacks == null || feedbacks.isEmpty()) {
			return;
		}
		HashMap<String, Object> all = new HashMap<>();
		for(Feedback feedback : feedbacks) {
			// Keyed by feedback_id followed by created_at, so entries sharing both collapse into
			// one. For example, id 7 with created_at 100 gives the key "7100".
			all.put(String.valueOf(feedback.feedback_id)+ feedback.created_at, feedback);
		}
		store.saveAll(all);
	}
	
	public long getLastSavedTime() {
		return store.getLastId();
	}
	
	public void saveTimestamp(long timestamp)
	{
		store.setLastId(timestamp);
	}

	public void clearFeedbacks(){
		SharedPreferences shp = QxfApplication.instance.getSharedPreferences(store.prefsDataName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = shp.edit();
		edit.clear();
		edit.commit();
	}
	
}
