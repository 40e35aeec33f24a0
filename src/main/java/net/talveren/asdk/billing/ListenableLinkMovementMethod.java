/*
 * Link movement for TextViews that reports taps on URL spans to an optional listener instead of
 * opening them. onTouchEvent maps the touch point to a text offset. On ACTION_DOWN it selects the
 * span under the finger. On ACTION_UP it passes a URLSpan's parsed Uri to OnUrlClickListener, or
 * runs the span's own onClick when the span is not a URLSpan or no listener is set.
 */
package net.talveren.asdk.billing;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * URLリンクのタップをリスナーに通知するLinkMovementMethod
 *
 */

public class ListenableLinkMovementMethod extends LinkMovementMethod {

    private OnUrlClickListener mListener;

    public interface OnUrlClickListener {
        public void onUrlClick(TextView widget, Uri uri);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int)event.getX();
            int y = (int)event.getY();

            // Subtracting padding and adding scroll converts view coordinates into layout
            // coordinates. This way the offset lookup finds the character drawn under the touch.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            // Down and up touches on a link are consumed here. Down and up touches elsewhere clear
            // the selection and fall through to the superclass, which also receives every other
            // action.
            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // When spans overlap at the offset, only the first one returned is used.
                    if (link[0] instanceof URLSpan && mListener != null) {
                        Uri uri = Uri.parse(((URLSpan)link[0]).getURL());
                        mListener.onUrlClick(widget, uri);
                    } else {
                        link[0].onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    public void setOnUrlClickListener(OnUrlClickListener listener) {
        mListener = listener;
    }
}
