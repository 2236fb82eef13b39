/*
 * Does the same annotation-driven injection for any object, with the caller supplying the root
 * view and the bundles. inflate builds the view from @Layout, and inject must run once that view
 * exists. It fills @InjectView fields from the view, then @Argument fields from one bundle and
 * @Extra fields from another.
 */
package com.dranevex.inject;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

public class FragmentInjector {
	
	public static View inflate(Object object, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Class<?> clazz = object.getClass();
		if (!clazz.isAnnotationPresent(Layout.class)) {
			return null;
		}
		
		Layout layout = clazz.getAnnotation(Layout.class);
		if (layout.value() <= 0) {
			throw new IllegalArgumentException("The layout id is invalid.");
		}
		
		return inflater.inflate(layout.value(), container, false);
	}
		
	public static void inject(Object object, View view, Bundle savedInstanceState, Bundle bundle, Bundle extras) {
		injectViews(object, view);
		injectArguments(object, bundle);
		injectExtras(object, extras);
	}
	
	private static void injectArguments(Object object, Bundle arguments) {
		// A null bundle leaves every @Argument field unchanged; a missing key sets the field to
		// null.
		if (arguments == null) return;
		
	    for (Field field : getFields(object)) {
	    	if (!field.isAnnotationPresent(Argument.class)) {
	    		continue;
	    	}
	    	
	    	Argument argument = field.getAnnotation(Argument.class);
	    	String key = argument.value();
	    	if (TextUtils.isEmpty(key)) {
	        	throw new IllegalArgumentException("The argument key is invalid.");
	    	}
	    	
	    	try {
				field.setAccessible(true);
				field.set(object, arguments.get(key));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
	    }
	}
	
	private static void injectExtras(Object object, Bundle extras) {
		if (extras == null) return;
		
	    for (Field field : getFields(object)) {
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
				field.set(object, extras.get(key));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
	    }
	}
	
	private static List<Field> getFields(Object object) {
		List<Field> list = new LinkedList<Field>();
		Class<?> clazz = object.getClass();
		// Stops at Object, so the inherited fields of every superclass are scanned too.
		while(!clazz.equals(Object.class)) {
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) list.add(field);
			clazz = clazz.getSuperclass();
		}
		return list;
	}
	
	private static void injectViews(Object object, View view) {
	    for (Field field : getFields(object)) {
	    	if (!field.isAnnotationPresent(InjectView.class)) {
	    		continue;
	    	}
	    	
	    	InjectView injectView = field.getAnnotation(InjectView.class);
	    	int id = injectView.value();
	    	if (id <= 0) {
	        	throw new IllegalArgumentException("The view id is invalid");
	    	}
	    	
	    	try {
				field.setAccessible(true);
				// view must be the inflated root; an id not found under it gives null.
				field.set(object, view.findViewById(id));
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException("The view id is invalid.", e);
			}
	    }
	}
	
}
