/*
 * Stand-in for the slide-to-confirm control of the ng.max.slideview library (not served by any
 * registry here), called members only: a track with a button a person drags to the far end to
 * confirm. Dragging the button to the end (or a click, as an accessibility service performs it)
 * completes the slide; a disabled control does nothing.
 */
package ng.max.slideview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SlideView extends View {

    public interface OnSlideCompleteListener {
        void onSlideComplete(SlideView slideView);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorStateList slideBackgroundColor = ColorStateList.valueOf(Color.LTGRAY);
    private Drawable buttonImage;
    private OnSlideCompleteListener listener;
    private float offset;
    private boolean dragging;

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
    }

    public void setSlideBackgroundColor(ColorStateList color) {
        slideBackgroundColor = color;
        invalidate();
    }

    public void setButtonImage(Drawable image) {
        buttonImage = image;
        invalidate();
    }

    public void setOnSlideCompleteListener(OnSlideCompleteListener listener) {
        this.listener = listener;
    }

    private float travel() {
        return Math.max(0, getWidth() - getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = event.getX() <= offset + getHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    offset = Math.max(0, Math.min(travel(), event.getX() - getHeight() / 2f));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging && offset >= travel()) {
                    complete();
                }
                // fall through: the button springs back
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                offset = 0;
                invalidate();
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (isEnabled()) {
            complete();
            return true;
        }
        return handled;
    }

    private void complete() {
        if (listener != null) {
            listener.onSlideComplete(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(slideBackgroundColor.getColorForState(getDrawableState(), slideBackgroundColor.getDefaultColor()));
        float r = getHeight() / 2f;
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, paint);
        if (buttonImage != null) {
            buttonImage.setBounds((int) offset, 0, (int) offset + getHeight(), getHeight());
            buttonImage.draw(canvas);
        } else {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(offset + r, r, r * 0.8f, paint);
        }
    }
}
