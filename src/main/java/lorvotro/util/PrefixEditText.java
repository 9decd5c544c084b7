package lorvotro.util;

import android.content.Context;
import android.graphics.Canvas;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;

/**
 * A text field that draws a prefix (its tag, for example "+91") before the text. The prefix is
 * only drawn: getText() stays what the user typed.
 */
public class PrefixEditText extends TextInputEditText {
    private int originalPaddingLeft = -1;

    public PrefixEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String getPrefix() {
        return getTag() != null ? getTag().toString() : "";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (originalPaddingLeft == -1) {
            originalPaddingLeft = getPaddingLeft();
        }
        int prefixWidth = (int) getPaint().measureText(getPrefix() + " ");
        setPadding(originalPaddingLeft + prefixWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText(getPrefix(), originalPaddingLeft, getLineBounds(0, null), getPaint());
    }
}
