package com.dranevex.tracking.model;

import java.util.Map;

/**
 * One page view, a row of the activity table.
 */
public class Page {
	public long id;
	public long start_time;
	public long duration;
	public String session_id;
	public String refer;
	public String name;
	public Map<String, String> para_map;
}
