/*
 * Measures an ImageView so that its drawable keeps its own aspect ratio. The fitMode attribute is
 * read as bit flags: width-based derives the height from the width, height-based derives the width
 * from the height, and both together scale the drawable to fit inside the available area. Before
 * that, the available size can be capped to a fraction of a chosen ancestor's size. In each case
 * the result is passed to ImageView.onMeasure as exact measure specs.
 */
package com.TorvoRix.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean widthBased;
	private final boolean heightBased;
	private final int relativeViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public AspectRatioImageView(
			Context context, AttributeSet attr, int defStyle) {

		super(context, attr, defStyle);

		TypedArray a = context.obtainStyledAttributes(
			attr, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1 selects width-based and bit 2 height-based, so 3 sets both. The default 0 leaves
		// measuring to ImageView.
		widthBased = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;

		heightBased = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;

		// -1 means there is no ancestor to follow. onMeasure also skips the ancestor cap when both
		// ratios keep their default of 1.
		relativeViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeViewId, -1);

		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);

		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		// A TypedArray must be recycled once its values have been copied into the final fields.
		a.recycle();
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		final int horizontalPadding =
			getPaddingLeft() + getPaddingRight();

		final int verticalPadding =
			getPaddingTop() + getPaddingBottom();

		// Width and height are content sizes with padding removed; padding is added back when the
		// exact specs are built.
		double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;

		double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// Limit the available size by the size of the ancestor with the given id
		if (relativeViewId != -1 && (widthRatio != 1f || heightRatio != 1f)) {

			ViewParent parent = this.getParent();

			ViewGroup.LayoutParams layoutParams;

			while ((parent != null) && (parent instanceof View)) {

				View parentView = (View)parent;

				if (parentView.getId() == relativeViewId) {

					layoutParams = parentView.getLayoutParams();

					if (layoutParams != null) {

						double w, h;

						// A fixed layout size takes priority over the ancestor's last measured
						// size. For example, a layout width of 400, widthRatio 0.5 and padding 20
						// give w = 180.
						w = ((layoutParams.width > 0) ?
							layoutParams.width :
							parentView.getMeasuredWidth())
								* widthRatio - horizontalPadding;

						h = ((layoutParams.height > 0) ?
							layoutParams.height :
							parentView.getMeasuredHeight())
								* heightRatio - verticalPadding;

						// The cap can only shrink the available size, and a non-positive cap is
						// ignored.
						if (w > 0 && width > w) width = w;

						if (h > 0 && height > h) height = h;
					}

					// The search stops at the first ancestor with the id, even when it has no
					// layout params.
					break;
				}

				parent = parentView.getParent();
			}
		}

		Drawable drawable = this.getDrawable();

		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if (widthBased && heightBased) {

			double drawWidth = drawable.getIntrinsicWidth();
			double drawHeight = drawable.getIntrinsicHeight();

			// A drawable with no intrinsic size reports -1, which would make the ratios
			// meaningless.
			if (drawWidth <= 0 || drawHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			double xRatio = width / drawWidth;

			double yRatio = height / drawHeight;

			// The smaller scale makes the drawable fit both ways. With 300x200 available and a
			// 100x100 drawable, the ratios are 3 and 2, so the view is 200x200 plus padding.
			double drawRatio = Math.min(Math.abs(xRatio), Math.abs(yRatio));

			super.onMeasure(
				MeasureSpec.makeMeasureSpec(
					(int)(drawWidth * drawRatio + 0.5) +
						horizontalPadding,
					MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(
					(int)(drawHeight * drawRatio + 0.5) +
						verticalPadding,
					MeasureSpec.EXACTLY));

			return;
		}

		if (widthBased) {

			double drawWidth = drawable.getIntrinsicWidth();

			if (drawWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			// The incoming width spec is kept, and the height is derived from the width as capped
			// above. A width of 300 and a 200x100 drawable give a height of 150 plus vertical
			// padding.
			super.onMeasure(
				widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(
					(int)(width * drawable.getIntrinsicHeight() / drawWidth + 0.5)
						+ verticalPadding,
					MeasureSpec.EXACTLY));

			return;
		}

		if (heightBased)
		{
			double drawHeight = drawable.getIntrinsicHeight();

			if (drawHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			// This mirrors the width-based case: the height spec is kept and the width follows
			// from the drawable's width-to-height ratio.
			super.onMeasure(
				MeasureSpec.makeMeasureSpec(
					(int)(height * drawable.getIntrinsicWidth() / drawHeight + 0.5)
						+ horizontalPadding,
					MeasureSpec.EXACTLY),
				heightMeasureSpec);

			return;
		}

		// With fitMode 0, ImageView measures as usual.
		super.onMeasure (widthMeasureSpec, heightMeasureSpec);
	}
}
