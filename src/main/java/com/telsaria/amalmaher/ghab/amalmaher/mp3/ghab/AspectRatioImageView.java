package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image View that can be constrained by one or both of its dimensions and
 * maintain its original aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * If true, ImageView should adjust its height to maintain aspect ratio
	 * after its width has been determined
	 */
	private final boolean adjustHeight;

	/**
	 * If true, ImageView should adjust its width to maintain aspect ratio after
	 * its height has been determined
	 */
	private final boolean adjustWidth;

	/** Id of a reference view, or -1 if there is none */
	private final int referenceViewId;

	/** If relative to a reference view, its width ratio, otherwise 1.0 */
	private final double widthRatio;

	/** If relative to a reference view, its height ratio, otherwise 1.0 */
	private final double heightRatio;

	/**
	 * Construct instance of ImageView within the given Context and with
	 * attributes from the given AttributeSet.
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		// Delegates with no default style attribute, so only the layout XML and theme supply the
		// values.
		this(context, attrs, 0);
	}

	/**
	 * Construct instance of ImageView within the given Context, with attributes
	 * from the given AttributeSet, and with the given default style attributes.
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs,
			final int defStyleAttributes) {
		super(context, attrs, defStyleAttributes);

		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyleAttributes, 0);

		// flag bit 1 adjusts the height, flag bit 2 adjusts the width
		adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_ari_adjust, 0) & 1) == 1;
		adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_ari_adjust, 0) & 2) == 2;
		// -1 when the attribute is absent, which turns off the reference view lookup below.
		referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ari_referenceView, -1);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_ari_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_ari_heightRatio, 1.0f);
		typedArray.recycle();
	}

	/**
	 * Adjust size of ImageView (if needed) to maintain drawable's aspect ratio.
	 * If drawable changes, there's a possibility that this view will need to
	 * resize and re-request a new layout accordingly.
	 */
	@Override
	protected void onMeasure(final int widthSpec, final int heightSpec) {
		final int pl = getPaddingLeft();
		final int pr = getPaddingRight();
		final int hpadding = pl + pr;
		final int pt = getPaddingTop();
		final int pb = getPaddingBottom();
		final int vpadding = pt + pb;
		// Space left for the image after padding. It can be zero or negative when the spec is
		// UNSPECIFIED or the padding exceeds it.
		double wmaximum = MeasureSpec.getSize(widthSpec) - hpadding;
		double hmaximum = MeasureSpec.getSize(heightSpec) - vpadding;

		// if relative to a reference view, limit the maximum size to the
		// reference view's size scaled by the ratios
		if ((referenceViewId != -1)
				&& ((widthRatio != 1.0) || (heightRatio != 1.0))) {

			// Only ancestors are searched, so a sibling or child with this id is never used as the
			// reference. The search ends at the window root, whose parent is not a View.
			ViewParent parent = getParent();
			while (parent instanceof View) {
				final View referenceView = (View) parent;
				if (referenceView.getId() == referenceViewId) {
					final ViewGroup.LayoutParams layout = referenceView
							.getLayoutParams();
					if (layout != null) {
						// A fixed layout width wins over the measured width. MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the measured size.
						// Example: width 400, ratio 0.5, padding 20 gives 180.
						final double rwmaximum = (((layout.width > 0) ? layout.width
								: referenceView.getMeasuredWidth())
								* widthRatio)
								- hpadding;
						final double rhmaximum = (((layout.height > 0) ? layout.height
								: referenceView.getMeasuredHeight())
								* heightRatio)
								- vpadding;
						// The reference can only shrink the maximum, never enlarge it.
						// Non-positive results are ignored.
						if ((rwmaximum > 0) && (wmaximum > rwmaximum)) {
							wmaximum = rwmaximum;
						}
						if ((rhmaximum > 0) && (hmaximum > rhmaximum)) {
							hmaximum = rhmaximum;
						}
					}
					break;
				}

				parent = parent.getParent();
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustHeight && adjustWidth) {
				final double dw = drawable.getIntrinsicWidth();
				final double dh = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size, such as plain colors, report -1 and fall
				// through to default measuring.
				if ((dw > 0.0) && (dh > 0.0)) {
					// One scale factor fits both limits. Example: a 300x300 space and a 100x50
					// drawable give cx 3 and cy 6, so 3 is used and the result is 300x150 plus
					// padding.
					final double cx = Math.abs(wmaximum / dw);
					final double cy = Math.abs(hmaximum / dh);
					final double minRatio = Math.min(cx, cy);

					// Adding 0.5 before truncating rounds to the nearest pixel.
					final int wfinal = hpadding + (int) ((dw * minRatio) + 0.5);
					final int hfinal = vpadding + (int) ((dh * minRatio) + 0.5);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(wfinal,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(hfinal,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthSpec, heightSpec);
				}

			} else if (adjustHeight) {
				final double dw = drawable.getIntrinsicWidth();
				final double dh = drawable.getIntrinsicHeight();
				if (dw > 0.0) {
					// The width spec passes through unchanged and the height follows the drawable
					// ratio. Example: 200 wide with a 100x50 drawable gives 100 plus vertical
					// padding.
					final int hfinal = vpadding
							+ (int) (0.5 + wmaximum * dh / dw);
					super.onMeasure(
							widthSpec,
							MeasureSpec.makeMeasureSpec(hfinal,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthSpec, heightSpec);
				}
			} else if (adjustWidth) {
				final double dw = drawable.getIntrinsicWidth();
				final double dh = drawable.getIntrinsicHeight();
				if (dh > 0.0) {
					final int wfinal = hpadding
							+ (int) (0.5 + hmaximum * dw / dh);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(wfinal,
									MeasureSpec.EXACTLY),
							heightSpec);
				} else {
					super.onMeasure(widthSpec, heightSpec);
				}
			} else {
				super.onMeasure(widthSpec, heightSpec);
			}
		} else {
			super.onMeasure(widthSpec, heightSpec);
		}
	}
}
