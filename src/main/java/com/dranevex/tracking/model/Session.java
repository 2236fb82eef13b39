package com.dranevex.tracking.model;

/**
 * One usage session, a row of the session table.
 */
public class Session {
	public long id;
	public String session_id;
	public long start_time;
	public long duration;
	public long idle_time;
	public long serial;
	public boolean is_launch;
}
