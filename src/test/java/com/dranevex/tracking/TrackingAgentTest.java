package com.dranevex.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;
import stubs.TrackingCollector;

/**
 * L2: page views and events are stored in ct.db and uploaded to the collector stand-in in one
 * batch; an event sent at once reaches it as a GET, and is stored once when the collector can't
 * be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingAgentTest {

	@Before
	public void setUp() {
		StandIns.start();
		TrackingAgent.instance = null;
		TrackingCollector.events().clear();
		TrackingCollector.batches().clear();
	}

	private static boolean await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	private static int count(JsonArray trackings, String prefix) {
		int n = 0;
		for (JsonElement e : trackings) {
			if (e.getAsString().startsWith(prefix)) n++;
		}
		return n;
	}

	@Test
	public void recordsAndUploadsPageViewsAndEvents() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TrackingAgent agent = TrackingAgent.getInstance(RuntimeEnvironment.getApplication());
		// app id and channel come from the manifest meta-data
		assertEquals("zhiwang", agent.appId);
		assertEquals("default_channel", agent.channelId);
		TrackingAgent.setAppParams(Collections.singletonMap("guid", "g-1"));

		TrackingAgent.onPageStart(activity, "about", null);
		TrackingAgent.onEvent(activity, "Button", "Click", Collections.singletonMap("label", "next"));
		TrackingAgent.onPageEnd(activity, "about");
		TrackingAgent.flush();
		assertTrue("no batch reached the collector", await(() -> !TrackingCollector.batches().isEmpty()));
		JsonObject batch = TrackingCollector.batches().get(0);
		JsonArray trackings = batch.getAsJsonArray("trackings");
		assertEquals(trackings.toString(), 1, count(trackings, "pageload?"));
		assertEquals(trackings.toString(), 1, count(trackings, "pageend?"));
		assertEquals(trackings.toString(), 1, count(trackings, "Button?"));
		assertTrue(trackings.toString(), trackings.toString().contains("page=about"));
		String common = batch.get("common").getAsString();
		assertTrue(common, common.contains("channelid=default_channel") && common.contains("&guid=g-1"));
		// uploaded rows are deleted, so a second flush has nothing to send
		TrackingAgent.flush();
		Thread.sleep(500);
		assertEquals(1, TrackingCollector.batches().size());

		// sent at once
		TrackingAgent.onEventAsync(activity, "share", "wx", new HashMap<String, String>());
		assertTrue("no event reached the collector", await(() -> !TrackingCollector.events().isEmpty()));
		Map<String, String> sent = TrackingCollector.events().get(0);
		assertEquals("share", sent.get("event_type"));
		assertEquals("wx", sent.get("label"));
		assertEquals(agent.session.session_id, sent.get("sessionid"));

		// collector unreachable: the event is kept once and goes with the next batch
		String serverUrl = agent.serverUrl;
		agent.serverUrl = "http://127.0.0.1:1/";
		TrackingAgent.onEventAsync(activity, "share", "qq", new HashMap<String, String>());
		Thread.sleep(500);
		agent.serverUrl = serverUrl;
		TrackingAgent.flush();
		assertTrue("no second batch", await(() -> TrackingCollector.batches().size() == 2));
		JsonArray retried = TrackingCollector.batches().get(1).getAsJsonArray("trackings");
		assertEquals(retried.toString(), 1, count(retried, "share?"));
		assertEquals(1, TrackingCollector.events().size());
	}
}
