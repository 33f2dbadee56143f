/*
 * Draws a text badge over the top-right corner of an image button after the button itself is
 * drawn. setBadge stores the text and schedules a redraw. setBadgeConfig sets the badge colours,
 * which default to red fill and white border and text.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import androidx.appcompat.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

/**
 * Draw a badge with button it is in.
 * 
 */
public class BadgeButton extends AppCompatImageButton {

	private Paint paint = new Paint();
	private int badgeHeight;
	private int badgePadding;
	private int textTop;
	private int mBadgeBackground = Color.RED;
	private  int mBadgeForeground = Color.WHITE;
	private String badge;
	private int mBorderPx;
	public BadgeButton(Context context, AttributeSet attrs) {
		this(context, attrs, androidx.appcompat.R.attr.imageButtonStyle);
	}

	public BadgeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true);
		badgeHeight = Utils.dp2px(15);
		badgePadding = Utils.dp2px(3);
		setAdjustViewBounds(true);
		paint.setTextSize(Utils.dp2px(11));
		// The text baseline is 15 − 4 = 11 dp from the top, which places the 11 dp text inside the
		// 15 dp badge.
		textTop = badgeHeight - Utils.dp2px(4);
		mBorderPx = Utils.dp2px(1);
	}

	public BadgeButton(Context context) {
		this(context, null);
	}

	/**
	 * A null config leaves the current colours; missing keys fall back to red and white.
	 */
	public void setBadgeConfig(JSONObject json) {
		if(json == null) {
			return;
		}

		mBadgeBackground = Utils.string2color(
				json.optString("background_color", "#ff0000"));
		mBadgeForeground = Utils.string2color(
				json.optString("foreground_color", "#ffffff"));
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		drawBadge(canvas);
	}

	public void setBadge(String text) {
		badge = text;
		// postInvalidate allows the badge to be changed from a thread other than the UI thread.
		postInvalidate();
	}

	private void drawBadge(Canvas canvas) {
		// A null or empty badge draws nothing over the button.
		if(TextUtils.isEmpty(badge)) return;
		canvas.save();
		float textWidth = paint.measureText(badge);
		// The badge is at least as wide as it is tall. A 6 dp text needs 3 + 6 + 3 = 12 dp, so it
		// gets a 15 dp circle; a 20 dp text widens the oval to 26 dp.
		float width = Math.max(this.badgeHeight, this.badgePadding + textWidth + this.badgePadding);
		float x = canvas.getWidth() - width;
		
		paint.setColor(mBadgeForeground);
		// The outer oval in the foreground colour, once the inner oval is drawn 1 dp smaller over
		// it, is left as a 1 dp border.
		canvas.drawOval(new RectF(x, 0, x + width, this.badgeHeight), paint);
		
		paint.setColor(mBadgeBackground);
		canvas.drawOval(new RectF(x + mBorderPx, mBorderPx, x + width - mBorderPx, this.badgeHeight - mBorderPx), paint);
		
		paint.measureText(badge);
		paint.setColor(mBadgeForeground);
		canvas.drawText(badge, x + (width - textWidth) / 2, this.textTop, paint);
		canvas.restore();
	}


}
