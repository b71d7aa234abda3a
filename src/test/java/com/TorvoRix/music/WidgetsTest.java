/*
 * Tests two things under Robolectric: that Glide picks up the decode format configured in the
 * manifest, and how AspectRatioImageView sizes itself. Each sizing case goes through `measure`,
 * which builds a fresh view from attributes, gives it a 200 x 100 drawable, places it inside a 400
 * px FrameLayout and measures it. The assertions then read the measured size.
 */
package com.TorvoRix.music;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** Glide's configuration from the manifest, and AspectRatioImageView's sizing. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	@Test
	public void glideReadsTheConfigurationFromTheManifest() throws Exception {
		// The method is found with getDeclaredMethod and made accessible, so the test can call it
		// even if it is not public.
		final Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		getDecodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
	}

	private static AspectRatioImageView measure(final String mode, final String widthRatio, final int width, final int height) {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, mode);
		if (widthRatio != null) {
			// The ratio attributes are added only when a ratio is given, and the id named here
			// matches the one set on the ancestor below.
			attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.relativeViewId, "@id/recycler");
		}
		final AttributeSet set = attrs.build();
		final FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		final AspectRatioImageView view = new AspectRatioImageView(activity, set);
		final ShapeDrawable drawable = new ShapeDrawable();
		// With these sizes the drawable is 2:1, which is the ratio every expected size in the test
		// follows.
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		ancestor.addView(view);
		// The width is imposed exactly, while the height is only an upper bound.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void aspectRatioImageViewSizesToItsDrawable() {
		// By width: 300 wide keeps the drawable's 2:1, so 150 high.
		View view = measure("width", null, 300, 1000);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
		// By height: 100 high gives 200 wide.
		view = measure("height", null, 1000, 100);
		assertEquals(200, view.getMeasuredWidth());
		// Both: fitted inside 300 x 300.
		view = measure("width|height", null, 300, 300);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
		// Capped by the ancestor: half of its 400 px width.
		view = measure("width|height", "0.5", 300, 300);
		// 0.5 of the ancestor's 400 px gives 200 wide, and 2:1 gives 100 high, which fits under
		// the 300 allowed.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}
}
