/*
 * An ImageView that sizes itself from its drawable's intrinsic proportions. The aspectMode,
 * limitAncestor, widthRatio and heightRatio XML attributes are read once in the constructor.
 * onMeasure takes the spec sizes minus padding and may cap them at a fraction of a named
 * ancestor's size. It then applies the mode, and falls back to normal ImageView measuring when
 * there is no drawable, no mode bit is set, or an intrinsic size is not positive.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**********************************************************************************************************************
 * 
 * AUDIO PLAYER
 * 
 * class AspectRatioImageView
 * 
 **********************************************************************************************************************/
public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 1 of aspectMode sizes the height from the width, and bit 2 sizes the width from the
	 * height. With both bits set, the drawable is fitted inside the available box and keeps its
	 * proportions.
	 */
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	/**
	 * Id of the ancestor whose size caps the available box; -1 is the default when the attribute
	 * is absent, and it turns the cap off.
	 */
	private final int parentId;
	/**
	 * Fractions of the ancestor's size used as the cap, both defaulting to 1.0; with both at 1.0
	 * the cap is skipped even when parentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectMode is masked per bit: 3 sets both flags, 1 only heightFromWidth, 2 only
		// widthFromHeight, and 0 leaves measuring to ImageView.
		heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_limitAncestor, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int px = getPaddingLeft() + getPaddingRight();
		int py = getPaddingTop() + getPaddingBottom();
		// Content box without padding, kept as doubles so scaling keeps fractions until the final
		// rounding.
		double mw = (double) w - px;
		double mh = (double) h - py;
		// limit the available size to a fraction of the given ancestor's size
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Climbs the parents until the id matches; a non-View parent at the root ends the walk
			// with null, and then no cap applies.
			View ancestor = getParent() instanceof View ? (View) getParent() : null;
			while (ancestor != null && ancestor.getId() != parentId) {
				ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
			}
			if (ancestor != null) {
				ViewGroup.LayoutParams params = ancestor.getLayoutParams();
				if (params != null) {
					// A positive layout-param size is used as is; MATCH_PARENT, WRAP_CONTENT or 0
					// fall back to the ancestor's last measured size. Example: ancestor width
					// 1000, widthRatio 0.5, padding 20 gives pw 480, so an mw of 700 shrinks to
					// 480.
					double pw = ((params.width > 0) ? params.width : ancestor.getMeasuredWidth()) * widthRatio - px;
					double ph = ((params.height > 0) ? params.height : ancestor.getMeasuredHeight()) * heightRatio - py;
					if (pw > 0 && mw > pw) {
						mw = pw;
					}
					if (ph > 0 && mh > ph) {
						mh = ph;
					}
				}
			}
		}

		Drawable dr = getDrawable();

		if (dr != null) {
			if (heightFromWidth && widthFromHeight) {
				double dw = dr.getIntrinsicWidth();
				double dh = dr.getIntrinsicHeight();
				if (dw > 0 && dh > 0) {
					// Fit inside the box by taking the smaller scale. Example: a 200x100 drawable
					// in a 300x300 box gives min(1.5, 3) = 1.5, so 300x150 plus padding; +0.5
					// rounds to nearest before the int cast.
					double scale = Math.min(Math.abs(mw / dw), Math.abs(mh / dh));
					w = (int) (dw * scale + 0.5) + px;
					h = (int) (dh * scale + 0.5) + py;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (heightFromWidth) {
				double dw = dr.getIntrinsicWidth();
				if (dw > 0) {
					double dh = dr.getIntrinsicHeight();
					// Example: mw 300 and a 200x100 drawable give h = 150 + py; the width spec is
					// passed through unchanged while the height becomes exact.
					h = (int) (mw * dh / dw + 0.5) + py;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (widthFromHeight) {
				double dh = dr.getIntrinsicHeight();
				if (dh > 0) {
					double dw = dr.getIntrinsicWidth();
					w = (int) (mh * dw / dh + 0.5) + px;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// Only the both-bits branch reaches here, since every other branch has already returned;
		// both dimensions are forced exact.
		super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}

}
