package com.fendenia.hwdust.wight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.fendenia.hwdust.R;

/**
 * A ListView whose rows slide left to bare their delete button. Each row holds, at its right end
 * and outside the row's width, a view with id tv_share_delete; a left swipe over a row scrolls the
 * row's content left by that view's width so it shows. While a row is open, a touch on its delete
 * button goes through and any other touch closes the row.
 */
public class ListSlideDeleteView extends ListView {
    private final int touchSlop;
    private int downX;
    private int downY;
    /**
     * The row under the finger at the start of the gesture.
     */
    private View touchedRow;
    /**
     * The row that shows its delete button, or null.
     */
    private View openRow;
    private boolean sliding;
    /**
     * True while the rest of a gesture that closed a row is swallowed.
     */
    private boolean closing;

    public ListSlideDeleteView(Context context) {
        this(context, null);
    }

    public ListSlideDeleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Scrolls the open row back so its delete button is hidden again.
     */
    public void slideBack() {
        if (openRow != null) {
            openRow.scrollTo(0, 0);
            openRow = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                sliding = false;
                closing = false;
                if (openRow != null) {
                    if (isOnDelete(openRow, x, y)) {
                        break;
                    }
                    slideBack();
                    closing = true;
                    return true;
                }
                int position = pointToPosition(x, y);
                touchedRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                break;
            case MotionEvent.ACTION_MOVE:
                if (closing) {
                    return true;
                }
                if (!sliding && openRow == null && touchedRow != null && deleteWidth(touchedRow) > 0) {
                    int dx = x - downX;
                    int dy = y - downY;
                    if (dx < -touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        sliding = true;
                        // the list and the row stop what they started on the down event
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (sliding) {
                    int scroll = Math.max(0, Math.min(downX - x, deleteWidth(touchedRow)));
                    touchedRow.scrollTo(scroll, 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (closing) {
                    closing = false;
                    return true;
                }
                if (sliding) {
                    sliding = false;
                    int width = deleteWidth(touchedRow);
                    // past half the button's width it opens, otherwise it slides back
                    if (touchedRow.getScrollX() > width / 2) {
                        touchedRow.scrollTo(width, 0);
                        openRow = touchedRow;
                    } else {
                        touchedRow.scrollTo(0, 0);
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private int deleteWidth(View row) {
        View delete = row.findViewById(R.id.tv_share_delete);
        return delete == null ? 0 : delete.getWidth();
    }

    /**
     * Whether (x, y) lies on the bared delete button of an open row, which fills the row's right
     * end.
     */
    private boolean isOnDelete(View row, int x, int y) {
        return y >= row.getTop() && y < row.getBottom()
                && x >= row.getRight() - deleteWidth(row) && x < row.getRight();
    }
}
