package com.renvinor.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.renvinor.components.TextureInfo;

/**
 * Renders text, optionally with description, onto map baloons. For other things, custom label can be used.
 */
public class DefaultLabel extends Label {
	private static final Typeface boldTypeface = Typeface.create("Arial", Typeface.BOLD);
	private static final Typeface plainTypeface = Typeface.create("Arial", Typeface.NORMAL);
	/**
	 * The outer triangle is 15 px wide and 15 px tall. The inner one is inset by 2 px, so white
	 * drawn over black leaves a 2 px black edge, like the frame.
	 */
	private static final Path markerOuterPath = new Path();
	private static final Path markerInnerPath = new Path();
	static {
		markerOuterPath.moveTo(0, 0);
		markerOuterPath.lineTo(15, 0);
		markerOuterPath.lineTo(7, 15);
		markerOuterPath.lineTo(0, 0);
		markerInnerPath.moveTo(2, 0);
		markerInnerPath.lineTo(13, 0);
		markerInnerPath.lineTo(7, 12);
		markerInnerPath.lineTo(2, 0);
	}

	private String title;
	private String description;
	private int titleHeight;
	private int descriptionHeight;
	private int labelWidth;
	private int labelHeight;
	
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Create text label with just title
	 * 
	 * @param title title text
	 */
	public DefaultLabel(String title) {
		this(title, null);
	}
	
	/**
	 * Create text label with title and description
	 * @param title title text
	 * @param description description text
	 */
	public DefaultLabel(String title, String description) {
		super();

		this.title = title;
		this.description = description;
		
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(boldTypeface);
		paint.setTextSize(19);
		Rect titleBounds = new Rect();
		// title must be non-null, since title.length() is called here.
		paint.getTextBounds(title, 0, title.length(), titleBounds);
		titleHeight = titleBounds.height();
		if (description != null) {
			paint.setTypeface(plainTypeface);
			paint.setTextSize(16);
			Rect descriptionBounds = new Rect();
			paint.getTextBounds(description, 0, description.length(), descriptionBounds);
			descriptionHeight = descriptionBounds.height();
			// The width is the wider line plus 12 px padding on each side. The height adds 24 px
			// padding plus a 6 px gap between the lines. For example, title 100x14 and description
			// 80x12 give 124x56.
			labelWidth = Math.max(titleBounds.width(), descriptionBounds.width()) + 24;
			labelHeight = titleBounds.height() + descriptionBounds.height() + 24 + 6;
		}
		else {
			labelWidth = titleBounds.width() + 24;
			labelHeight = titleBounds.height() + 24;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.renvinor.ui.Label#drawMarkerLabel()
	 */
	@Override
	public TextureInfo drawMarkerLabel() {
		// Create the bitmap
		TextureInfo texture = getTextureInfo(labelWidth, labelHeight + 15 - 2);
		Canvas canvas = new Canvas(texture.bitmap);
		// Draw outer frame shape and inner fill
		paint.setColor(Color.BLACK);
		// The texture is 13 px taller than the frame so the 15 px pointer fits below it. The
		// pointer starts 2 px above the frame bottom.
		canvas.drawRoundRect(new RectF(0, 0, labelWidth, labelHeight), 15, 15, paint);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(new RectF(2, 2, labelWidth - 2, labelHeight - 2), 13, 13, paint);
		// Draw bottom part of the pointer
		canvas.translate(labelWidth / 2 - 7, labelHeight - 2);
		// The translate puts the triangle tip (x=7) at the horizontal centre. It starts 2 px up so
		// the white inner triangle covers the frame's bottom border.
		paint.setColor(Color.BLACK);
		canvas.drawPath(markerOuterPath, paint);
		paint.setColor(Color.WHITE);
		canvas.drawPath(markerInnerPath, paint);
		// The translation is cleared so the text below uses frame coordinates.
		canvas.setMatrix(null);
		// Draw text
		paint.setColor(Color.BLACK);
		// The typeface and size are set again because the constructor may have left the paint at
		// description settings.
		paint.setTypeface(boldTypeface);
		paint.setTextSize(19);
		// drawText takes the baseline, so 12 px top padding plus the title height puts the title's
		// bottom there. The description baseline sits 6 px lower, below its own height.
		canvas.drawText(title, labelWidth / 2, 12 + titleHeight, paint);
		if (description != null) {
			paint.setTypeface(plainTypeface);
			paint.setTextSize(16);
			canvas.drawText(description, labelWidth / 2, 18 + titleHeight + descriptionHeight, paint);
		}
		return texture;
	}

	/**
	 * Return the title text.
	 * 
	 * @return the title text.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Return the description text.
	 * 
	 * @return the description text.
	 */
	public String getDescription() {
		return description;
	}
}
