/*
 * An ImageView that sizes itself to its drawable's aspect ratio. The constructor reads adjust
 * flags, an optional ancestor id and width and height ratios from XML. onMeasure first narrows the
 * available space to a fraction of that ancestor's size. It then scales the drawable into that
 * space and passes EXACTLY specs to ImageView.onMeasure. With no drawable, no flag, or a drawable
 * without a positive intrinsic size, the incoming specs are used unchanged.
 */
package com.dramelix.KallysMashup2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * -1 means no ancestor is used for limiting.
	 */
	private final int ratioTargetId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray attrArray = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// aspectAdjust holds flag bits: 1 adjusts by width, 2 adjusts by height
		adjustWidth = (attrArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
		adjustHeight = (attrArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
		ratioTargetId = attrArray.getResourceId(R.styleable.AspectRatioImageView_aspectRatioTarget, -1);
		// Both ratios default to 1.0; when both stay 1.0 the ancestor limit is skipped even if a
		// target id is set.
		widthRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		heightRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);

		attrArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// The content space is the spec size minus padding; the spec mode is not checked.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		if (ratioTargetId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View) getParent();
			// Walks up the parents until the view whose id matches ratioTargetId; only the first
			// match is used.
			while (parent != null) {
				if (parent.getId() == ratioTargetId) {
					ViewGroup.LayoutParams parentLayout = parent.getLayoutParams();
					if (parentLayout != null) {
						double limitWidth = 0;
						double limitHeight = 0;
						// A positive layout width is a fixed pixel size; MATCH_PARENT (-1) and
						// WRAP_CONTENT (-2) fall back to the target's last measured width.
						// Example: 400 wide, widthRatio 0.5, padding 20 gives a limit of 180.
						if (parentLayout.width > 0) {
							limitWidth = (parentLayout.width * widthRatio) - paddingWidth;
						} else {
							limitWidth = (parent.getMeasuredWidth() * widthRatio) - paddingWidth;
						}
						if (parentLayout.height > 0) {
							limitHeight = (parentLayout.height * heightRatio) - paddingHeight;
						} else {
							limitHeight = (parent.getMeasuredHeight() * heightRatio) - paddingHeight;
						}
						// The limit can only shrink the space, never enlarge it; a limit of zero
						// or less, as from a target not yet measured, is ignored.
						if (limitWidth > 0 && maxWidth > limitWidth) {
							maxWidth = limitWidth;
						}
						if (limitHeight > 0 && maxHeight > limitHeight) {
							maxHeight = limitHeight;
						}
					}
					break;
				}
				parent = (View) parent.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableWidth > 0 && drawableHeight > 0) {
					// Both flags set: one scale fits both bounds. Example: 300x300 space, drawable
					// 100x50, gives wr 3 and hr 6, so scale 3 and a size of 300x150 plus padding.
					double wr = Math.abs(maxWidth / drawableWidth);
					double hr = Math.abs(maxHeight / drawableHeight);
					double scale = Math.min(wr, hr);
					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
					int width = (int)(drawableWidth * scale + 0.5);
					int height = (int)(drawableHeight * scale + 0.5);
					width += paddingWidth;
					height += paddingHeight;
					//noinspection ResourceType
					widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
							android.view.View.MeasureSpec.EXACTLY);
					//noinspection ResourceType
					heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height,
							android.view.View.MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (adjustWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0) {
					// Width only: the width spec is kept and the height follows the drawable's
					// shape; maxWidth 200 with a 100x50 drawable gives height 100 plus padding.
					double drawableHeight = maxWidth * drawable.getIntrinsicHeight() / drawableWidth;
					int height = (int)(0.5 + drawableHeight) + paddingHeight;
					//noinspection ResourceType
					heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height,
							android.view.View.MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (adjustHeight) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					// Height only, the mirror case: maxHeight 100 with a 100x50 drawable gives
					// width 200 plus padding.
					double drawableWidth = maxHeight * drawable.getIntrinsicWidth() / drawableHeight;
					int width = (int)(0.5 + drawableWidth) + paddingWidth;
					//noinspection ResourceType
					widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
							android.view.View.MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
		}

		// Default measuring when nothing above returned, such as a drawable whose intrinsic size
		// is -1.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
