/*
 * Checks how AspectRatioImageView sizes itself from its drawable's 2:1 intrinsic ratio under the
 * dimensionToMatch, targetViewId, widthRatio and heightRatio attributes. Each test builds a view
 * from attribute pairs with view(), measures it with measure() and compares the measured size with
 * numbers derived from the 200x100 drawable.
 */
package com.ixdaren.kamran.hooman;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * A view with the given attributes (pairs of attribute id and value) showing a 200x100
	 * drawable.
	 */
	private AspectRatioImageView view(Object... attributes) {
		// Attributes are read in pairs, so an odd count throws at attributes[i + 1], and each id
		// must be an Integer and each value a String or the casts fail.
		AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		for (int i = 0; i < attributes.length; i += 2) {
			builder.addAttribute((Integer) attributes[i], (String) attributes[i + 1]);
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, builder.build());
		ShapeDrawable drawable = new ShapeDrawable();
		// The 200x100 size gives every view a width:height ratio of 2:1, which all expected
		// numbers below rely on.
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int height) {
		// Width is exact and height only a ceiling, so the height is free to follow the ratio.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	public void measuresFromTheDrawablesRatio() {
		AspectRatioImageView view = view(R.attr.dimensionToMatch, "width");
		// Matching width 300 gives height 300 * 100 / 200 = 150, well under the 1000 ceiling.
		measure(view, 300, 1000);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void matchesHeightOrBothWithPadding() {
		AspectRatioImageView tall = view(R.attr.dimensionToMatch, "height");
		// Matching height 120 gives width 120 * 200 / 100 = 240, even though the width spec asked
		// for exactly 1000.
		measure(tall, 1000, 120);
		assertEquals(240, tall.getMeasuredWidth());

		// Limits 300x120 less padding 10 on each side: factor min(280/200, 100/100) = 1
		AspectRatioImageView both = view(R.attr.dimensionToMatch, "width|height");
		both.setPadding(10, 10, 10, 10);
		measure(both, 300, 120);
		// Content 200x100 plus 10 padding on each side gives 220x120.
		assertEquals(220, both.getMeasuredWidth());
		assertEquals(120, both.getMeasuredHeight());
	}

	@Test
	public void capsByAFractionOfTheTargetAncestor() {
		FrameLayout target = new FrameLayout(activity);
		target.setId(android.R.id.content);
		// The target ancestor is 400x400, and the extra middle layout means it is not the view's
		// direct parent.
		target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout middle = new FrameLayout(activity);
		target.addView(middle);
		AspectRatioImageView view = view(R.attr.dimensionToMatch, "width",
				R.attr.targetViewId, "@android:id/content", R.attr.widthRatio, "0.5");
		middle.addView(view);
		measure(view, 300, 1000);
		// 100 is what a width cap of 0.5 * 400 = 200 gives at the 2:1 ratio, instead of the 150
		// the spec width alone would give.
		assertEquals(100, view.getMeasuredHeight());

		// Both ratios at 1.0: no cap
		AspectRatioImageView uncapped = view(R.attr.dimensionToMatch, "width",
				R.attr.targetViewId, "@android:id/content");
		middle.addView(uncapped);
		measure(uncapped, 300, 1000);
		assertEquals(150, uncapped.getMeasuredHeight());
	}

	@Test
	public void keepsTheSpecLimitsWithoutTheTargetAncestor() {
		AspectRatioImageView view = view(R.attr.dimensionToMatch, "width",
				R.attr.targetViewId, "@android:id/button1", R.attr.heightRatio, "0.5");
		// No ancestor has the id button1, so heightRatio has no effect and the height stays 300 /
		// 2 = 150.
		activity.setContentView(view);
		measure(view, 300, 1000);
		assertEquals(150, view.getMeasuredHeight());
	}
}
