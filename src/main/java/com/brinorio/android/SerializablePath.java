/*
 * Path subclass that mirrors each straight segment added through lineTo into a list of lines, so
 * the drawing can be parceled, measured and exported as SVG, then rebuilt from either form. moveTo
 * and lineTo both update the running bounds and last point, but only lineTo records a line.
 * Parceling flattens lines to four floats each, and reading replays them as a moveTo plus lineTo
 * per line.
 */
package com.brinorio.android;

import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Supports serializing and loading paths either through android's Parcelable interface,
 * or in and out of SVG files.
 */
public class SerializablePath extends Path implements Parcelable 
{
	public static class Line
	{
		float x1, y1, x2, y2;
		public Line(float x1, float y1, float x2, float y2)
		{
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}
	}

	public static final Parcelable.Creator<SerializablePath> CREATOR = new Parcelable.Creator<SerializablePath>() 
	{
		public SerializablePath createFromParcel(Parcel in) 
		{
			float[] flat = in.createFloatArray();
			SerializablePath result = new SerializablePath();
			if (flat != null)
			{
				// Trailing floats beyond a multiple of four are ignored, and a null array yields
				// an empty path.
				int n = flat.length / 4;
				for (int i = 0; i < n; i++)
				{
					result.moveTo(flat[i * 4], flat[i * 4 + 1]);
					result.lineTo(flat[i * 4 + 2], flat[i * 4 + 3]);
				}
			}
			return result;
		}

		@Override
		public SerializablePath[] newArray(int size) 
		{
			return new SerializablePath[size];
		}
	};

	private List<Line> lines;

	// SERIALIZATION DATA
	private PointF last = null;
	/**
	 * Bounds start inverted so the first point sets the minimums; the maximums never drop below 0,
	 * so getWidth and getHeight return at least 1.
	 */
	private float maxX = 0;
	private float maxY = 0;
	private float minX = Float.MAX_VALUE;
	private float minY = Float.MAX_VALUE;

	public SerializablePath()
	{
		lines = new ArrayList<Line>();
	}

    @Override
    public void lineTo(float x, float y)
    {
        super.lineTo(x, y);
        if (last != null)
        {
        	// A lineTo with no prior point draws in the base Path but records no line, so that
        	// segment is absent when parceled or exported.
        	lines.add(new Line(last.x, last.y, x, y));
        }

        last = new PointF(x, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
    }

    @Override
    public void moveTo(float x, float y)
    {
        super.moveTo(x, y);

        last = new PointF(x, y);

        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
    }
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		int n = lines.size();
		float[] array = new float[n * 4];
		for (int i = 0; i < n; i++)
		{
			Line line = lines.get(i);
			array[i * 4] = line.x1;
			array[i * 4 + 1] = line.y1;
			array[i * 4 + 2] = line.x2;
			array[i * 4 + 3] = line.y2;
		}
		dest.writeFloatArray(array);
	}

	public float getLength()
	{
		float length = 0.0f;
		for (Line line : lines)
		{
			float dx = line.x2 - line.x1;
			float dy = line.y2 - line.y1;
			length += Math.sqrt(dx * dx + dy * dy);
		}
		return length;
	}

	/**
	 * Returns the path data with our bounds rescaled to fit in the given size, with the given
	 * padding.
	 */
	public String getCroppedSvgPath(int width, int height, float padding)
	{
		String path = "";
		float x = Float.NaN;
		float y = Float.NaN;

		if (lines.size() == 0)
		{
			return "";
		}

		float scale = getScale(width, height, padding);
		
		float translateX = -minX + padding;
		float translateY = -minY + padding;
		for (Line line : lines)
		{
			// An M is emitted only when a line does not start where the previous one ended; NaN
			// equals nothing, so the first line always gets one. Lines (0,0)-(10,0) and
			// (10,0)-(10,10) give one M and two L commands.
			if ((x != line.x1) || (y != line.y1))
			{
				// Points are shifted so the minimum corner sits at (padding, padding), then scaled
				// and truncated to int, the integer-only form loadSvgPath reads back.
				path += "M" + (int)((line.x1 + translateX) * scale) + " " + (int)((line.y1 + translateY) * scale) + " ";
			}
			path += "L" + (int)((line.x2 + translateX) * scale) + " " + (int)((line.y2 + translateY) * scale) + " ";
			x = line.x2;
			y = line.y2;
		}

		if (path.length() > 0) 
		{
			// cut off trailing space
			path = path.substring(0, path.length() - 1);
		}

		return path;
	}

	public String getSvg(int width, int height, float strokeWidth)
	{
		// Padding is the stroke width plus 5 on each side to leave room for the stroke, and the
		// stroke itself is scaled by the same factor as the coordinates.
		float scale = getScale(width, height, strokeWidth + 5);
		float scaledStroke = strokeWidth * scale;

		String svg = 
				String.format(Locale.US,
				"<?xml version=\"1.0\" standalone=\"no\"?>" +
				"<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">" +
				"<svg version=\"1.1\" width=\"%d\" height=\"%d\" xmlns=\"http://www.w3.org/2000/svg\">" +
				"<path stroke=\"#000000\" stroke-width=\"%.6f\" fill=\"none\" d=\"",
				width, height, scaledStroke) +
				getCroppedSvgPath(width, height, strokeWidth + 5) +
				"\" /></svg>";
		return svg;
	}

	public float getScale(int width, int height, float padding)
	{
		float ourWidth = maxX - minX + 2 * padding;
		float ourHeight = maxY - minY + 2 * padding;

		float scaleX = width / ourWidth; // how much we must scale the path to fit our bounds in X
		float scaleY = height / ourHeight; // ... in Y
		// Example: bounds 0..40 by 0..20 with padding 5 give a padded size of 50 by 30; fitting
		// 100 by 50 gives ratios 2 and about 1.67, so 1.67 is used for both axes.
		float scale = Math.min(scaleX, scaleY);
		return scale;
	}

	public void loadSvgPath(String d) 
	{
		// Process path data, which supports only integer coordinates and the 'L' and 'M' commands.
		Pattern pathPattern = Pattern.compile("([LM])(\\d+)\\s+(\\d+)");
		Matcher matcher = pathPattern.matcher(d);

		// Numbers must be unsigned digit runs separated by whitespace, so "M12 34 L56 78" gives
		// moveTo(12, 34) then lineTo(56, 78); text that does not match is skipped.
		while (matcher.find()) 
		{
			String command = matcher.group(1);
			int x = Integer.parseInt(matcher.group(2));
			int y = Integer.parseInt(matcher.group(3));

			if (command.equals("L"))
			{
				lineTo(x, y);
			}
			else if (command.equals("M"))
			{
				moveTo(x, y);
			}
		}
	}

	public void loadSvg(String svg)
	{
		Matcher m = Pattern.compile("<path .* d=\"([LM\\d\\s]*)\".*>", Pattern.DOTALL).matcher(svg);
		while (m.find())
		{
			String d = m.group(1);
			loadSvgPath(d);
		}
	}

	public int getWidth()
	{
		// Measured from the origin rather than from minX, and one past the truncated maximum: maxX
		// 9.5 gives 10.
		return (int)maxX + 1;
	}

	public int getHeight()
	{
		return (int)maxY + 1;
	}

	@Override 
	public void reset()
	{
		// Clearing the recorded lines, last point and bounds with the base path keeps the mirror
		// in step with what Path draws.
		super.reset();
		lines.clear();
		last = null;
		maxX = 0;
		maxY = 0;
		minX = Float.MAX_VALUE;
		minY = Float.MAX_VALUE;
	}
}
