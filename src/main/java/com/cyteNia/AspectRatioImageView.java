/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally capped to a fraction
 * of a chosen ancestor's size. The constructor reads the fit mode, ancestor id and ratios from XML
 * attributes into final fields. onMeasure takes the incoming spec size minus padding as the
 * content box and shrinks it to the ancestor cap when one applies. It then passes EXACTLY specs
 * for the fitted size to ImageView. With no drawable, no positive intrinsic size, or no fit bit
 * set, the incoming specs pass through unchanged.
 */
package com.cyteNia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean matchWidthRatio;

	private final boolean matchHeightRatio;

	/**
	 * Id of the ancestor whose size caps this view, or -1 when the attribute is absent.
	 */
	private final int ratioParentId;

	/**
	 * Fraction of the ancestor's width allowed for this view (heightRatio does the same for
	 * height); both default to 1, and when both are 1 the ancestor cap is skipped.
	 */
	private final double widthRatio;

	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);

	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// fitTo is a bit mask: bit 1 fits width to the ratio, bit 2 fits height, and both
		// together (3) scale the image to fit inside both bounds.
		matchWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_fitTo, 0) & 1) == 1;

		matchHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_fitTo, 0) & 2) == 2;

		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);

		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);

		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		// Returns the TypedArray for reuse, so it must come after the last attribute read.
		a.recycle();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingH = getPaddingLeft() + getPaddingRight();

		final int paddingV = getPaddingTop() + getPaddingBottom();

		// Content box available to the image, excluding padding; the padding is added back onto
		// each spec passed to super.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;

		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

		// The cap applies only when an ancestor id is set and at least one ratio differs from 1.
		if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {

			// Limit the size to a fraction of the size of the configured ancestor
			View parent = getParent() instanceof View ? (View) getParent() : null;

			// Walks up from the direct parent to the first ancestor with the matching id; if none
			// matches, parent ends as null and no cap is applied.
			while (parent != null) {

				if (parent.getId() == ratioParentId) {

					break;
				}

				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}

			if (parent != null) {

				final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();

				if (layoutParams != null) {

					final double parentMaxWidth;

					// A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
					// are negative, so the ancestor's last measured width is used instead. For
					// example, a 400px ancestor, widthRatio 0.5 and 20px horizontal padding give a
					// cap of 180.
					if (layoutParams.width > 0) {

						parentMaxWidth = (layoutParams.width * widthRatio) - paddingH;
					} else {

						parentMaxWidth = (parent.getMeasuredWidth() * widthRatio) - paddingH;
					}

					final double parentMaxHeight;

					if (layoutParams.height > 0) {

						parentMaxHeight = (layoutParams.height * heightRatio) - paddingV;
					} else {

						parentMaxHeight = (parent.getMeasuredHeight() * heightRatio) - paddingV;
					}

					// A non-positive cap, as from an ancestor not yet measured, is ignored, and a
					// cap only ever shrinks the box, never grows it.
					if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {

						maxWidth = parentMaxWidth;
					}

					if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {

						maxHeight = parentMaxHeight;
					}
				}
			}
		}

		final Drawable drawable = this.getDrawable();

		if (drawable != null) {

			if (matchWidthRatio && matchHeightRatio) {

				final double drawableWidth = drawable.getIntrinsicWidth();

				final double drawableHeight = drawable.getIntrinsicHeight();

				if (drawableWidth > 0 && drawableHeight > 0) {

					// Scales by the smaller fit so the image stays inside both bounds: a 300x200
					// box and a 200x100 drawable give factors 1.5 and 2, so 1.5 wins and the
					// result is 300x150.
					final double factor = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));

					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((drawableWidth * factor) + 0.5d)) + paddingH,
					        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((drawableHeight * factor) + 0.5d)) + paddingV,
					        MeasureSpec.EXACTLY));

				} else {

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (matchWidthRatio) {

				final double drawableWidth = drawable.getIntrinsicWidth();

				if (drawableWidth > 0) {

					final double drawableHeight = drawable.getIntrinsicHeight();

					// The width fills the capped width and the height is derived from it. For
					// example, maxWidth 300 with a 200x100 drawable gives 300x150 plus padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (maxWidth + 0.5d)) + paddingH, MeasureSpec.EXACTLY),
					        MeasureSpec.makeMeasureSpec(((int) ((maxWidth * drawableHeight / drawableWidth) + 0.5d)) + paddingV,
					        MeasureSpec.EXACTLY));

				} else {

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (matchHeightRatio) {

				final double drawableHeight = drawable.getIntrinsicHeight();

				if (drawableHeight > 0) {

					final double drawableWidth = drawable.getIntrinsicWidth();

					// Mirror of the width case: the height fills the capped height and the width
					// comes from it times the drawable's width/height ratio.
					super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((maxHeight * drawableWidth / drawableHeight) + 0.5d)) + paddingH,
					        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) (maxHeight + 0.5d)) + paddingV, MeasureSpec.EXACTLY));

				} else {

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		} else {

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
