/*
 * EditText that, whenever it is not focused, paints an optional icon and an optional fixed text in
 * the hint colour at its left edge, on top of its normal drawing. The constructor reads the icon,
 * the gap after it and the text from the StickyHintEditText attributes. onMeasure lays out the
 * text for the current width. onDraw places the icon and the text using the compound paddings and
 * the vertical gravity, through getVerticalOffset2.
 */
package com.torvemex.dobitv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

public class StickyHintEditText extends EditText {

    /**
     * Optional text from the attributes; when it is null, no layout is built and nothing is drawn
     * for it.
     */
    private CharSequence mText;
    private Drawable mDrawable;
    private int mDrawablePadding = 0;
    /**
     * Rebuilt on each measure pass; onDraw uses it only when mText is set, which is also when
     * onMeasure creates it.
     */
    private StaticLayout mTextLayout;
    /**
     * A copy of the view's paint, so it shares the text size and typeface while its colour can
     * change without affecting the typed text.
     */
    private TextPaint mTextPaint;

    public StickyHintEditText(Context context) {
        this(context, null);
    }

    public StickyHintEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public StickyHintEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attribute values are read by their position in the StickyHintEditText styleable array: 0
        // for the drawable, 1 for the padding and 2 for the text.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StickyHintEditText, 0, 0);
        try {
            mDrawable = attributes.getDrawable(0);
            if (mDrawable != null) {
                // Bounds are set at the intrinsic size and anchored at 0,0, so drawing needs only
                // a canvas translation.
                mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
            }

            mText = attributes.getText(2);
            mTextPaint = new TextPaint(getPaint());

            // Stays 0 when the attribute is absent.
            mDrawablePadding = attributes.getDimensionPixelSize(1, mDrawablePadding);
        } finally {
            // Calling recycle in finally releases the TypedArray even if reading an attribute
            // throws.
            attributes.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Uses the width just measured. Negative widths are clamped to 0.
        int w = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (w<1) {
            w = 0;
        }
        
        // the sticky text is optional; without it there is nothing to lay out
        if (mText != null) {
            // Example: a measured width of 300 with compound paddings of 40 left and 10 right
            // leaves 250, so the text wraps at 250 pixels using the view's own line spacing and
            // font padding.
            mTextLayout = new StaticLayout(mText, mTextPaint, w, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The icon and text are drawn only while the view is unfocused, so they disappear as soon
        // as the user starts editing.
        if (!isFocused()) {
            int compoundPaddingLeft = getCompoundPaddingLeft();
            int compoundPaddingTop = getCompoundPaddingTop();
            int compoundPaddingBottom = getCompoundPaddingBottom();
            int scrollX = getScrollX();
            int scrollY = getScrollY();
            int bottom = getBottom();
            int top = getTop();
            if (mDrawable != null) {
                // Height left between the compound paddings, with the icon centred in it; e.g. a
                // height of 100 with paddings of 10 and 10 gives 80, and a 24-pixel icon is drawn
                // at 10 + 28 = 38.
                int vspace = bottom - top - compoundPaddingBottom - compoundPaddingTop;

                canvas.save();

                canvas.translate(this.getPaddingLeft() + scrollX, scrollY + compoundPaddingTop + (vspace - mDrawable.getBounds().height()) / 2);

                mDrawable.draw(canvas);
                canvas.restore();
            }

            if (mText != null) {
                // Follows the current hint colour on each draw, so state-dependent hint colours
                // apply.
                mTextPaint.setColor(getCurrentHintTextColor());

                int extendedPaddingTop = getExtendedPaddingTop();
                int voffsetText = 0;
                // With top gravity the text starts right at the extended top padding; otherwise
                // getVerticalOffset2 shifts it down.
                if ((getGravity() & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.TOP) {
                    voffsetText = getVerticalOffset2(false);
                }
                canvas.save();

                // Like the drawable, the text takes the scroll offset to stay in the visible area.
                if (mDrawable != null) {
                    // The text starts after the icon's width plus mDrawablePadding.
                    canvas.translate(
                            scrollX + compoundPaddingLeft + mDrawablePadding + mDrawable.getBounds().width(),
                            scrollY + extendedPaddingTop + voffsetText);
                } else {
                    canvas.translate(scrollX + compoundPaddingLeft, 
                            scrollY + extendedPaddingTop + voffsetText);
                }

                mTextLayout.draw(canvas);

                canvas.restore();
            }
        }
    }

    /**
     * Returns the measured height minus the top and bottom compound paddings.
     */
    private int getBoxHeight2(Layout l) {
        int padding = getCompoundPaddingTop() + getCompoundPaddingBottom();
        
        return getMeasuredHeight() - padding;
    }

    /**
     * Works out how far down the sticky text sits for the current vertical gravity, from the box
     * height and the laid-out text height. Example: a box of 80 and text of 40 give 40 for bottom
     * gravity and 20 for centre; text as tall as the box or taller gets 0.
     */
    int getVerticalOffset2(boolean forceNormal) {
        int voffset = 0;
        int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;

        Layout l = mTextLayout;
        
        if ((gravity != Gravity.TOP)) {
            int boxht = getBoxHeight2(l);
            int textht = l.getHeight();

            if (textht < boxht) {
                if (gravity == Gravity.BOTTOM)
                    voffset = boxht - textht;
                else
                    voffset = (boxht - textht) >> 1;
            }
        }
        return voffset;
    }
}
