/*
 * Shows a TextView's text on an oval badge drawn behind it, with a 1 dp border in the text colour.
 * Nothing at all is drawn while the text is empty. onMeasure widens narrow text to a square, so
 * short values sit in a circle. setBadgeConfig sets the fill, the text and border colour, and an
 * optional font.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

/**
 * Draw a badge with text
 * 
 */
public class BadgeText extends AppCompatTextView {

    private Paint paint = new Paint();
    private int mBadgeBackground = Color.RED;
    private  int mBadgeForeground = Color.WHITE;
    private int mBorderPx;

    public BadgeText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setAntiAlias(true);
        mBorderPx = Utils.dp2px(1);
    }

    public BadgeText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeText(Context context) {
        this(context, null);
    }

    public void setBadgeConfig(JSONObject json) {
        if(json == null) {
            return;
        }
        mBadgeBackground = Utils.string2color(
                json.optString("background_color", "#ff0000"));
        mBadgeForeground = Utils.string2color(
                json.optString("foreground_color", "#ffffff"));
        // The text uses the same colour as the border ring.
        setTextColor(mBadgeForeground);
        // A font is applied only when the config holds a "font" object; the colours are kept
        // either way.
        json = json.optJSONObject("font");
        if(json == null) {
            return;
        }
        Font font = new Font(json, false);
        font.setFont(this);
    }

    @Override
    public void draw(Canvas canvas) {
        // Returning early skips the super call too, so an empty badge leaves both the oval and the
        // text undrawn.
        if(TextUtils.isEmpty(getText())){
            return;
        }
        drawBackground(canvas);
        super.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // When the text is narrower than tall, both sides are set to exactly the height. For
        // example, 20×30 px is measured again as 30×30.
        if(getMeasuredWidth() < getMeasuredHeight()) {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), View.MeasureSpec.EXACTLY);
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
    }

    public void setBadge(String text) {
        setText(text);
        postInvalidate();
    }

    private void drawBackground(Canvas canvas) {
        canvas.save();

        paint.setColor(mBadgeForeground);
        // The full-size oval in the foreground colour becomes the border once the background oval,
        // inset by mBorderPx, is drawn over it.
        canvas.drawOval(new RectF(0, 0, getWidth(), getHeight()), paint);

        paint.setColor(mBadgeBackground);
        canvas.drawOval(new RectF(mBorderPx, mBorderPx,
                getWidth() - mBorderPx, getHeight() - mBorderPx), paint);

        canvas.restore();
    }
}
