/*
 * Drawable that renders a stroked path parsed from a simple SVG string, scaled uniformly to fit
 * its bounds. loadSvg must run before drawing or size queries, since it creates the path; it also
 * reads the SVG's declared width, height and stroke width, which become the intrinsic size and
 * paint stroke.
 */
package com.brinorio.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathDrawable extends Drawable
{
	private int width = -1;
	private int height = -1;
	private SerializablePath path;
	private Paint paint;

	public PathDrawable()
	{
		this.paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	/**
	 * Each call replaces the previous path and clears the declared size, but a stroke width set
	 * earlier stays unless this SVG declares one.
	 */
	public void loadSvg(String svg)
	{
		path = new SerializablePath();
		path.loadSvg(svg);

		width = -1;
		height = -1;

		// Attempt to extract size from SVG and adjust the paint width
        Matcher dimensions = Pattern.compile(
            "<svg.*width=\"(\\d+)\".*height=\"(\\d+)\".*>", Pattern.DOTALL).matcher(svg);
	    Matcher strokeWidth = Pattern.compile("<path.*stroke-width=\"([\\d\\.]+)\".*>", Pattern.DOTALL).matcher(svg);
	    // Width and height are taken only when both appear, in that order, within the match;
	    // otherwise the intrinsic size falls back to the path's extent.
	    if (dimensions.find()) 
	    {
	      width = Integer.parseInt(dimensions.group(1));
	      height = Integer.parseInt(dimensions.group(2));
	    }
	    if (strokeWidth.find()) 
	    {
	    	float w = Float.parseFloat(strokeWidth.group(1));
	    	setStrokeWidth(w);
	    }
	}

	public void setStrokeWidth(float width)
	{
		paint.setStrokeWidth(width);
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		Rect r = getBounds();
		int count = canvas.save();
		canvas.translate(r.left, r.top);

		float scaleX = r.width() / (float)path.getWidth(); // how much we must scale the path to fit our bounds in X
		float scaleY = r.height() / (float)path.getHeight(); // ... in Y
		// The smaller ratio keeps the aspect ratio: bounds 200x100 with a path extent of 101x51
		// give about 1.98 and 1.96, so 1.96 scales both axes. The path's width and height are at
		// least 1, so neither divisor is zero.
		float scale = Math.min(scaleX, scaleY);

		canvas.scale(scale, scale); // Scale path to available space
		canvas.drawPath(path, paint);

		// Restoring to the saved count undoes the translate and scale so later drawing on this
		// canvas is unaffected.
		canvas.restoreToCount(count);
	}

	@Override
	public void setAlpha(int alpha) 
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf) 
	{
	}

	@Override
	public int getOpacity() 
	{
		// Only the stroked path is drawn; the rest shows what lies beneath.
		return PixelFormat.TRANSLUCENT;
	}

	public int getIntrinsicWidth()
	{
		// A declared size of zero or less falls back to the path's own extent.
		return (width > 0) ? width : path.getWidth();
	}

	public int getIntrinsicHeight()
	{
		return (height > 0) ? height : path.getHeight();
	}
}
