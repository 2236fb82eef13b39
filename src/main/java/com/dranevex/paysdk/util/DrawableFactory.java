/*
 * Builds button and background drawables in code, from ColorRes colors and from images in the
 * app's assets folder. createStateDrawable picks a style by numeric type code. Most codes assemble
 * a StateListDrawable from rounded or flat GradientDrawable shapes. Code 10005 returns one plain
 * shape, and code 10006 loads two asset images through loadDrawable. loadDrawable and loadBitmap
 * open an asset stream and decode it as a 240 dpi resource, so the platform scales it to the
 * screen. They close the stream in finally and return null when opening or decoding fails.
 */
package com.dranevex.paysdk.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;

import com.dranevex.paysdk.res.ColorRes;

import java.io.InputStream;

public final class DrawableFactory {

	/**
	 * Returns null for any type not listed. StateListDrawable uses the first entry whose state
	 * matches, so focused wins over pressed, and the trailing {0} entry is the fallback for every
	 * other state.
	 */
	public static Drawable createStateDrawable(Context context, int type) {
		Drawable d = null;
		switch (type) {
		case 10001: // primary button
			StateListDrawable sld = new StateListDrawable();
			GradientDrawable blue_bg = new GradientDrawable();
			blue_bg.setShape(GradientDrawable.RECTANGLE);
			blue_bg.setColor(ColorRes.primaryColor);
			blue_bg.setCornerRadius(6.0F);
			GradientDrawable light_blue_bg = new GradientDrawable();
			light_blue_bg.setShape(GradientDrawable.RECTANGLE);
			light_blue_bg.setColor(ColorRes.primaryPressedColor);
			light_blue_bg.setCornerRadius(6.0F);
			GradientDrawable gray_bg = new GradientDrawable();
			gray_bg.setShape(GradientDrawable.RECTANGLE);
			gray_bg.setColor(ColorRes.primaryDisabledColor);
			gray_bg.setCornerRadius(6.0F);
			sld.addState(new int[] { android.R.attr.state_focused }, blue_bg);
			sld.addState(new int[] { android.R.attr.state_pressed },
					light_blue_bg);
			// A negated attribute matches views that are not enabled, but this entry comes after
			// focused and pressed, so a focused disabled button still shows blue_bg.
			sld.addState(new int[] { -android.R.attr.state_enabled }, gray_bg);
			sld.addState(new int[] { 0 }, blue_bg);
			d = sld;
			break;
		case 10002: // secondary button
			StateListDrawable sld2 = new StateListDrawable();
			GradientDrawable white_bg = new GradientDrawable();
			white_bg.setShape(GradientDrawable.RECTANGLE);
			white_bg.setStroke(1, ColorRes.strokeColor);
			white_bg.setColor(ColorRes.secondaryColor);
			white_bg.setCornerRadius(6.0F);
			GradientDrawable light_gray_bg = new GradientDrawable();
			light_gray_bg.setShape(GradientDrawable.RECTANGLE);
			light_gray_bg.setStroke(1, ColorRes.strokeColor);
			light_gray_bg.setColor(ColorRes.secondaryPressedColor);
			light_gray_bg.setCornerRadius(6.0F);
			GradientDrawable lighter_gray_bg = new GradientDrawable();
			lighter_gray_bg.setShape(GradientDrawable.RECTANGLE);
			// The disabled look uses altColor for the border and baseColor for the fill, unlike
			// the strokeColor border of the other two states.
			lighter_gray_bg.setStroke(1, ColorRes.altColor);
			lighter_gray_bg.setColor(ColorRes.baseColor);
			lighter_gray_bg.setCornerRadius(6.0F);
			sld2.addState(new int[] { android.R.attr.state_focused }, white_bg);
			sld2.addState(new int[] { android.R.attr.state_pressed },
					light_gray_bg);
			sld2.addState(new int[] { -android.R.attr.state_enabled },
					lighter_gray_bg);
			sld2.addState(new int[] { 0 }, white_bg);
			d = sld2;
			break;
		// Has no disabled entry, so disabled views fall through to the transparent default.
		case 10003: // transparent button
			StateListDrawable sld3 = new StateListDrawable();
			GradientDrawable trans_bg = new GradientDrawable();
			trans_bg.setShape(GradientDrawable.RECTANGLE);
			trans_bg.setColor(Color.TRANSPARENT);
			GradientDrawable alphable_gray_bg = new GradientDrawable();
			alphable_gray_bg.setShape(GradientDrawable.RECTANGLE);
			alphable_gray_bg.setColor(Color.parseColor(""));
			sld3.addState(new int[] { android.R.attr.state_focused }, trans_bg);
			sld3.addState(new int[] { android.R.attr.state_pressed },
					alphable_gray_bg);
			sld3.addState(new int[] { 0 }, trans_bg);
			d = sld3;
			break;
		// Flat rectangles with no corner radius; pressed swaps baseColor for altColor.
		case 10004: // flat button with base and alt colors
			StateListDrawable sld5 = new StateListDrawable();
			GradientDrawable base_bg = new GradientDrawable();
			base_bg.setShape(GradientDrawable.RECTANGLE);
			base_bg.setColor(ColorRes.baseColor);
			GradientDrawable alt_bg = new GradientDrawable();
			alt_bg.setShape(GradientDrawable.RECTANGLE);
			alt_bg.setColor(ColorRes.altColor);
			sld5.addState(new int[] { android.R.attr.state_focused }, base_bg);
			sld5.addState(new int[] { android.R.attr.state_pressed }, alt_bg);
			sld5.addState(new int[] { 0 }, base_bg);
			d = sld5;
			break;
		// A single rounded rectangle with no state handling.
		case 10005: // cylinder
			GradientDrawable lightest_gray_bg = new GradientDrawable();
			lightest_gray_bg.setShape(GradientDrawable.RECTANGLE);
			lightest_gray_bg.setColor(Color.parseColor(""));
			lightest_gray_bg.setCornerRadius(16.0F);
			d = lightest_gray_bg;
			break;
		case 10006: // clean button
			StateListDrawable sld4 = new StateListDrawable();
			// Images are looked up by file name in the assets folder, not through R resources.
			Drawable trans_bg_normal_res = loadDrawable(context,
					"btn_clean_normal_bg.png");
			Drawable trans_bg_pressed_res = loadDrawable(context,
					"btn_clean_pressed_bg.png");
			sld4.addState(new int[] { android.R.attr.state_focused },
					trans_bg_normal_res);
			sld4.addState(new int[] { android.R.attr.state_pressed },
					trans_bg_pressed_res);
			sld4.addState(new int[] { 0 }, trans_bg_normal_res);
			d = sld4;
			break;
		}
		return d;
	}

	/**
	 * Returns null when the asset cannot be opened or decoded.
	 */
	public static Drawable loadDrawable(Context context, String res) {
		Drawable d = null;
		AssetManager am = context.getResources().getAssets();
		InputStream is = null;
		try {
			is = am.open(res);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			TypedValue value = new TypedValue();
			// Marks the source as 240 dpi, so decoding scales the image to the display density.
			value.density = 240;
			// Below API level 11, a manufacturer comparison selects plain BitmapFactory decoding,
			// which ignores the TypedValue density. Every other path uses
			// createFromResourceStream, which applies it.
			if (Build.VERSION.SDK_INT < 11) {
				if ("".equals(Build.MANUFACTURER)) {
					d = new BitmapDrawable(
							context.getResources(),
							BitmapFactory
									.decodeStream(is, null, opts));
				} else {
					d = Drawable.createFromResourceStream(
							context.getResources(), value, is, null, opts);
				}
			} else {
				d = Drawable.createFromResourceStream(context.getResources(),
						value, is, null, opts);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs in finally, so the stream is closed even when decoding throws.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return d;
	}

	/**
	 * Same asset and density handling as loadDrawable, but returns the raw Bitmap, or null on
	 * failure.
	 */
	public static Bitmap loadBitmap(Context context, String res) {
		Bitmap b = null;
		AssetManager am = context.getResources().getAssets();
		InputStream is = null;
		try {
			is = am.open(res);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			TypedValue value = new TypedValue();
			value.density = 240;
			b = BitmapFactory.decodeResourceStream(context.getResources(),
					value, is, null, opts);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return b;
	}

}
