/*
 * Checks how AspectRatioImageView sizes itself by measuring it around a drawable of intrinsic size
 * 200x100 and comparing the measured width and height with what the fitTo, widthRatio and
 * ratioParent attributes should give. The measure helper builds a frame of the given size, adds
 * the view at match-parent size, makes the frame the activity's content and measures the frame
 * with exact specs. The result then depends only on the attributes and the frame size. The last
 * test builds its own tree so that the frame's height can be measured as at-most.
 */
package com.cyteNia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * One activity is built per test instance; each measure call replaces its content view with a
	 * new frame.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A view for a 200x100 picture in a 400x300 frame, measured. */
	private AspectRatioImageView measure(AttributeSet attrs, int frameWidth, int frameHeight) {
		FrameLayout frame = new FrameLayout(activity);
		frame.setId(View.generateViewId());
		frame.setLayoutParams(new ViewGroup.LayoutParams(frameWidth, frameHeight));
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		GradientDrawable picture = new GradientDrawable();
		// The drawable's 200x100 size gives the 2:1 ratio that every expected value below keeps.
		picture.setSize(200, 100);
		view.setImageDrawable(picture);
		frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		activity.setContentView(frame);
		// Exact specs force the frame to frameWidth by frameHeight, and the match-parent params
		// offer the view those same bounds.
		frame.measure(View.MeasureSpec.makeMeasureSpec(frameWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(frameHeight, View.MeasureSpec.EXACTLY));
		return view;
	}

	@Test
	public void fitToWidthTakesTheWidthAndKeepsTheRatio() {
		// With fitTo width the view takes the whole 400 width, and 2:1 gives 400 / 2 = 200 for the
		// height, under the 300 offered.
		AspectRatioImageView view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fitTo, "width").build(), 400, 300);
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	@Test
	public void fitToHeightTakesTheHeightAndKeepsTheRatio() {
		// Fitting the 150 height, the width becomes 150 * 2 = 300, within the 400 offered.
		AspectRatioImageView view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fitTo, "height").build(), 400, 150);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void fitToBothFitsInsideBothBounds() {
		// Fitting the width alone would give 400x200, which is taller than 150, so the height
		// bounds the view and the result equals the height-only case, 300x150.
		AspectRatioImageView view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fitTo, "width|height").build(), 400, 150);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void anAncestorIdThatMatchesNoAncestorSetsNoCap() {
		// The list id names no ancestor of this view, so the 0.5 ratio caps nothing and the plain
		// width fit of 400x200 stands.
		AspectRatioImageView view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fitTo, "width")
				.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.ratioParent, "@android:id/list").build(), 400, 300);
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	@Test
	public void anAncestorCapsTheSizeByItsRatio() {
		FrameLayout frame = new FrameLayout(activity);
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitTo, "width")
				.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.ratioParent, "@android:id/content").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		GradientDrawable picture = new GradientDrawable();
		picture.setSize(200, 100);
		view.setImageDrawable(picture);
		frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		activity.setContentView(frame, new ViewGroup.LayoutParams(400, 300));
		// The content view's 400x300 params give the ancestor named by ratioParent a width of 400
		// for the ratio to act on.
		activity.findViewById(android.R.id.content).setLayoutParams(new FrameLayout.LayoutParams(400, 300));
		// An at-most height with a wrap-content view lets the height follow from the capped width
		// rather than fill 300.
		frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
		// Half of the content's 400 width caps the view at 200, and the 2:1 ratio then makes the
		// height 100.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}
}
