/*
 * Sizes an ImageView so that its drawable keeps its proportions, with an optional cap taken from
 * an ancestor view. The constructor reads the styled attributes once into final fields. onMeasure
 * builds a content box from the measure specs minus padding and may shrink it to a fraction of the
 * named ancestor's size. It then turns the drawable's intrinsic size into EXACTLY specs for
 * super.onMeasure. With no drawable, no flags or no positive intrinsic size, ImageView measures as
 * usual.
 */
package com.mivorio.dev868107.app1064654;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean keepWidthRatio;
	private final boolean keepHeightRatio;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, Attrs.Styleable.AspectRatioImageView, defStyle, 0);
		// index 0 holds the aspect ratio flags: bit 1 keeps the width ratio, bit 2 the height ratio
		keepWidthRatio = ((a.getInt(0, 0) & 1) == 1);
		keepHeightRatio = ((a.getInt(0, 0) & 2) == 2);
		// An ancestor id of -1 means no ancestor cap; both fractions default to 1, and the cap is
		// looked up only when at least one of them differs from 1.
		parentViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1);
		heightRatio = a.getFloat(1, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalMargins = getPaddingLeft() + getPaddingRight();
		int verticalMargins = getPaddingTop() + getPaddingBottom();
		
		// Padding is taken out here and added back to the final sizes, so the box is negative when
		// padding exceeds the spec size.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalMargins;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalMargins;
		// limit the available size to a fraction of the size of the ancestor with the given id
		if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parentView = this.getParent();
		
        	// Reaching a parent that is not a View, such as the view root, ends the search with no
        	// cap.
        	while (parentView instanceof View) {
				if (((View)parentView).getId() == parentViewId) {
					ViewGroup.LayoutParams parentLayoutParams = ((View)parentView).getLayoutParams();
					double maxParentWidth = 0;
					double maxParentHeight = 0;
					if (parentLayoutParams != null) {
						// MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed size is used
						// as is; otherwise the ancestor's last measured width applies. For
						// example, 400 pixels with widthRatio 0.5 and 16 pixels of padding gives
						// 184, which only shrinks the box and is ignored if not positive.
						if (parentLayoutParams.width > 0) {
							maxParentWidth = parentLayoutParams.width;
						}
						else {
							maxParentWidth = ((View)parentView).getMeasuredWidth();
						}
						maxParentWidth = (maxParentWidth * widthRatio) - horizontalMargins;
						if (parentLayoutParams.height > 0) {
							maxParentHeight = parentLayoutParams.height;
						}
						else {
							maxParentHeight = ((View)parentView).getMeasuredHeight();
						}
						maxParentHeight = (maxParentHeight * heightRatio) - verticalMargins;
						if (maxParentWidth > 0 && maxWidth > maxParentWidth) maxWidth = maxParentWidth;
						if (maxParentHeight > 0 && maxHeight > maxParentHeight) maxHeight = maxParentHeight;
					}
					break;
				}
				else {
					parentView = ((View)parentView).getParent();
				}
			}
		}
		Drawable d = this.getDrawable();
		
		if (d != null) {
			if (keepWidthRatio && keepHeightRatio) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The smaller factor makes the drawable fit both limits: 200x100 in a 300x300
					// box gives min(1.5, 3) = 1.5, so 300x150 plus padding. Math.abs keeps the
					// factor non-negative when the box is negative, and adding 0.5 before the cast
					// rounds to the nearest pixel.
					double scaleFactor = Math.abs(maxWidth / intrinsicWidth);
					scaleFactor = Math.min(scaleFactor, Math.abs(maxHeight / intrinsicHeight));
					int width = (int) ((intrinsicWidth * scaleFactor) + 0.5) + horizontalMargins;
					int height = (int) ((intrinsicHeight * scaleFactor) + 0.5) + verticalMargins;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (keepWidthRatio) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// Only the height is forced and the width spec passes through; a 200x100
					// drawable with maxWidth 300 gets height 150 plus vertical padding.
					int height = (int) ((maxWidth * intrinsicHeight / intrinsicWidth) + 0.5) + verticalMargins;
	                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (keepHeightRatio) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
	                double intrinsicWidth = d.getIntrinsicWidth();
	                // A 200x100 drawable with maxHeight 50 gets width 100 plus horizontal padding.
	                int width = (int) ((maxHeight * intrinsicWidth / intrinsicHeight) + 0.5) + horizontalMargins;
	                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
