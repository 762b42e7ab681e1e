/*
 * Records touch gestures into a SerializablePath and draws it with a black, anti-aliased,
 * round-joined stroke. Each touch-down starts a new subpath. Moves and the final lift add line
 * segments, including the batched historical points, then invalidate so onDraw repaints the whole
 * path. The path is saved as a Parcelable inside a Bundle and swapped back in on restore. getPath
 * hands out the live path object itself.
 */
package com.brinorio.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brinorio.android.SerializablePath;

/**
 * A pad the user signs on with a finger. The strokes are kept as a SerializablePath, which gives
 * the SVG, and survive the activity being recreated.
 */
public class SignatureView extends View {
    private static final float STROKE_WIDTH = 3;
    private final Paint paint = new Paint();
    private SerializablePath path = new SerializablePath();

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    public boolean hasSignature() {
        return path.getLength() > 0;
    }

    public String getSvg(int width, int height) {
        // The SVG gets the same stroke width as the screen drawing, so both look alike.
        return path.getSvg(width, height, STROKE_WIDTH);
    }

    public SerializablePath getPath() {
        return path;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            path.moveTo(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            // MOVE events batch several touch points. Replaying the historical ones first keeps
            // fast strokes from turning into straight chords between the reported points.
            for (int i = 0; i < event.getHistorySize(); i++) {
                path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            path.lineTo(event.getX(), event.getY());
            break;
        default:
            // Other actions, such as cancel or a second pointer going down, are not consumed and
            // add nothing to the path.
            return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        // The parent's state is stored under its own key so the base View can restore its part.
        state.putParcelable("super", super.onSaveInstanceState());
        state.putParcelable("path", path);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        // If no path was saved, the path the view already holds is kept.
        SerializablePath saved = bundle.getParcelable("path");
        if (saved != null) {
            path = saved;
        }
    }
}
