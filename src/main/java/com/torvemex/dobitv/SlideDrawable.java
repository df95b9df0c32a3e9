package com.torvemex.dobitv;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

/**
 * Draws the wrapped drawable shifted sideways by offset × offsetBy of its width, so the drawer
 * glyph slides as the drawer opens (offset 0 closed, 1 open).
 */
public class SlideDrawable extends InsetDrawable {
    private final Rect mBounds = new Rect();
    private float mOffset;
    private float mOffsetBy;

    public SlideDrawable(Drawable wrapped) {
        super(wrapped, 0);
    }

    public void setOffset(float offset) {
        mOffset = offset;
        invalidateSelf();
    }

    public float getOffset() {
        return mOffset;
    }

    public void setOffsetBy(float offsetBy) {
        mOffsetBy = offsetBy;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        copyBounds(mBounds);
        canvas.save();
        canvas.translate(mOffsetBy * mBounds.width() * mOffset, 0);
        super.draw(canvas);
        canvas.restore();
    }
}
