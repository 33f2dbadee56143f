/*
 * Catches finger-up touches on a TextView, turns the touch point into a character offset and looks
 * for a URLSpan there. When one is found its URL goes to the listener and the event is consumed;
 * other actions and taps off a link go to the platform link movement.
 */
package com.ralnotor.troposphere.utils.html;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/** Link movement that hands the URL of a tapped link to a listener instead of opening it. */
public class LinkMovementMethod extends android.text.method.LinkMovementMethod {
    public interface OnLinkClickListener {
        void onLinkClick(String url);
    }

    private final OnLinkClickListener listener;

    public LinkMovementMethod(OnLinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Down and move events, and everything but finger-up, pass to the superclass unchanged.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }
        Layout layout = widget.getLayout();
        // View coordinates become layout coordinates by removing the total padding and adding the
        // scroll offset.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        if (links.length == 0) {
            return super.onTouchEvent(widget, buffer, event);
        }
        // With overlapping links only the first span is reported, and the superclass never sees
        // this finger-up event.
        listener.onLinkClick(links[0].getURL());
        return true;
    }
}
