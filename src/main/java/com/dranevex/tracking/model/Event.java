package com.dranevex.tracking.model;

import java.util.Map;

/**
 * One tracked event, stored in the event table until it is uploaded.
 */
public class Event {
	public String event_type;
	public String event_label;
	public String session_id;
	public String page;
	public Map<String, String> para_map;
	public long occur_time;

	public Event(String event_type, String event_label) {
		this.event_type = event_type;
		this.event_label = event_label;
	}
}
