package com.dranevex.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dranevex.zhiwang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * L1: a screen gets its layout from @Layout on itself or a base class, its views from @InjectView
 * and its extras from @Extra.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityInjectorTest {

	@Layout(R.layout.activity_about_us)
	public static class BaseScreen extends Activity {
		@InjectView(R.id.rl_about_us)
		View aboutUs;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ActivityInjector.inject(this);
		}
	}

	public static class Screen extends BaseScreen {
		@InjectView(R.id.tv_user_agreement)
		View agreement;
		@Extra("product_id")
		String productId = "none";
		@Extra("amount")
		String amount = "none";
	}

	@Test
	public void screenGetsLayoutViewsAndExtras() {
		Intent intent = new Intent().putExtra("product_id", "p-7");
		Screen screen = Robolectric.buildActivity(Screen.class, intent).setup().get();
		assertNotNull(screen.aboutUs);
		assertSame(screen.findViewById(R.id.rl_about_us), screen.aboutUs);
		assertSame(screen.findViewById(R.id.tv_user_agreement), screen.agreement);
		assertEquals("p-7", screen.productId);
		// an extra the intent lacks is set to null
		assertEquals(null, screen.amount);
	}
}
