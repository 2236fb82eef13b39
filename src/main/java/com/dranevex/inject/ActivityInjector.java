/*
 * Fills an Activity from annotations by reflection: it sets the content view from the nearest
 * @Layout, assigns views found by @InjectView ids, and copies intent extras into @Extra fields.
 */
package com.dranevex.inject;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

public class ActivityInjector {

	/**
	 * Order matters: the layout is set first so findViewById in injectViews can find views in it,
	 * and extras come last.
	 */
	public static void inject(Activity activity) {
		setLayout(activity);
		injectViews(activity);
		injectExtras(activity);
	}
	
	private static void injectExtras(Activity activity) {
		Intent intent = activity.getIntent();
		if (intent == null) return;
		Bundle bundle = intent.getExtras();
		if (bundle == null) return;
		
	    // A key missing from the bundle gives null; any failure to set a field, such as a wrong
	    // type, is printed and skipped rather than thrown.
	    for (Field field : getFields(activity)) {
	    	if (!field.isAnnotationPresent(Extra.class)) {
	    		continue;
	    	}
	    	
	    	Extra extra = field.getAnnotation(Extra.class);
	    	String key = extra.value();
	    	if (TextUtils.isEmpty(key)) {
	        	throw new IllegalArgumentException("The extra key is invalid.");
	    	}
	    	
	    	try {
				field.setAccessible(true);
				field.set(activity, bundle.get(key));
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * Collects declared fields from the runtime class up to, but not including, Activity, so
	 * fields of Activity and its own ancestors are never injected.
	 */
	private static List<Field> getFields(Activity activity) {
		Class<?> clazz = activity.getClass();
		List<Field> list = new LinkedList<Field>();
		while(!clazz.equals(Activity.class)) {
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) list.add(field);
			clazz = clazz.getSuperclass();
		}
		return list;
	}
	
	private static void injectViews(Activity activity) {
	    for (Field field : getFields(activity)) {
	    	if (!field.isAnnotationPresent(InjectView.class)) {
	    		continue;
	    	}
	    	
	    	InjectView injectView = field.getAnnotation(InjectView.class);
	    	int id = injectView.value();
	    	if (id <= 0) {
	        	throw new IllegalArgumentException("The view id is invalid.");
	    	}
	    	
	    	try {
				field.setAccessible(true);
				field.set(activity, activity.findViewById(id));
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException("The view id is invalid.", e);
			}
	    }
	}
    
	private static void setLayout(Activity activity) {
		Class<?> clazz = activity.getClass();
		// Walks up from the runtime class, so a subclass annotation overrides one on its parent;
		// reaching Activity means no layout is set.
		while (!clazz.equals(Activity.class) && !clazz.isAnnotationPresent(Layout.class)) {
			clazz = clazz.getSuperclass();
		}
		
		if (clazz.equals(Activity.class)) {
			return;
		}
		
		Layout layout = clazz.getAnnotation(Layout.class);
		if (layout.value() <= 0) {
			throw new IllegalArgumentException("The layout id is invalid.");
		}
		activity.setContentView(layout.value());
	}

}
