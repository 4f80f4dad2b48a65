/*
 * Sizes text relative to the screen and fits it into given boxes. The fixed sizes are percentages
 * of screen height, slightly larger on short screens. textFits measures text with a paint and
 * returns a scale factor, and adjustFontSize keeps multiplying the size by that factor until it
 * settles or reaches a bound. The adjustTextViewFontSize overloads fill in defaults and apply the
 * result to a TextView in pixels. Other helpers cut text to a line count with an ellipsis, test
 * dial strings and push one pixel size to every text view in a tree or to alert dialog buttons.
 */
package cz.dorvezo.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Stack;

public class TextUtil {

    /**
     * Single horizontal ellipsis character appended when lines are cut.
     */
    public static final String ELLIPSIZE = "\u2026";

    /** text size percent of screen height */
    private static final float TEXT_SMALL_SIZE_PERCENT = 2.75f;
    private static final float TEXT_MEDIUM_SIZE_PERCENT = 3.05f;
    private static final float TEXT_LARGE_SIZE_PERCENT = 3.33f;

    /**
     * Read once at class initialization; all three size getters scale this value.
     */
    private static final int SCREEN_HEIGHT = Util.getScreenHeight();

    /**
     * Converts a screen-height percentage to pixels, truncated toward zero; at 800 px height,
     * 2.75% gives 22.
     */
    public static int getSmallSize() {
        return (int) (SCREEN_HEIGHT * getPercentTextSize(TEXT_SMALL_SIZE_PERCENT) / 100);
    }

    public static int getMediumSize() {
        return (int) (SCREEN_HEIGHT * getPercentTextSize(TEXT_MEDIUM_SIZE_PERCENT) / 100);
    }

    public static int getLargeSize() {
        return (int) (SCREEN_HEIGHT * getPercentTextSize(TEXT_LARGE_SIZE_PERCENT) / 100);
    }

    /**
     * Screens shorter than 480 px get half a percent more, so at 400 px the small size is 3.25% of
     * 400, or 13 px.
     */
    private static float getPercentTextSize(float defaultPercent) {
        if (SCREEN_HEIGHT < 480) {
            return defaultPercent + 0.5f;
        } else {
            return defaultPercent;
        }
    }

    /**
     * Returns the factor by which the paint's current size should be multiplied: below 1 to
     * shrink, above 1 to grow, exactly 1 when the text fills at least about 90% of the box without
     * overflowing. Width is ignored when it is zero or less or when the text is empty. Height is
     * measured on "(dj)" so that ascenders and descenders count whatever the text.
     */
    public static float textFits(TextPaint paint, float width, float height, String text) {
        Rect bounds = new Rect();
        paint.getTextBounds("(dj)", 0, "(dj)".length(), bounds); // get the maximum possible levels for a
        // char
        float textHeight = bounds.height();

        float textWidth = 0;
        boolean takeWidthIntoAccount = width > 0 && !TextUtils.isEmpty(text);
        if (takeWidthIntoAccount) {
            // only calculate width if we care
            paint.getTextBounds(
                    text, 0, text.length(), bounds);
            // The padding is 10%, capped at 4 px: text 30 px wide counts as 33, and text 100 px
            // wide counts as 104.
            textWidth = bounds.width()
                    + Math.min(4, bounds.width() * 0.1f); // add a little 10% (up to 4px)
        }

        if (textHeight > height || takeWidthIntoAccount && textWidth > width) {
            // Too big: a box height of 20 with a text height of 25 gives 0.8. The smaller ratio of
            // the two dimensions is used, so the text then fits both ways.
            return Math.min(
                    height / textHeight,
                    takeWidthIntoAccount ? width / textWidth : 100);
        } else if (!(textHeight < Math.floor(height * 0.9f)) && (!takeWidthIntoAccount
                || !(textWidth < Math.floor(width * 0.9f)))) {
            // Close enough: the text height is at least the floor of 90% of the box height, and
            // the same holds for width when width counts; for example, text 36 high in a 40 box
            // gives 1.
            return 1;
        } else {
            // Too small: text 20 high in a 40 box returns 2. When width is ignored, the cap of 100
            // lets height alone decide.
            return Math.min(
                    height / textHeight,
                    takeWidthIntoAccount ? width / textWidth : 100);
        }
    }

    /**
     * Raises minTextSize to at least 2 and starts no lower than it. Each pass multiplies the size
     * by the last factor, clamps it to the bounds and measures again. The loop stops when textFits
     * returns 1, when a bound is reached, or when a shrink would be followed by growth. For
     * example, starting at 20, a factor of 0.8 gives 16; the next factor, 1.1, would grow, so 16
     * is returned.
     */
    public static float adjustFontSize(TextPaint mPaint, Typeface textTypeface, float textSize,
            String minText, int width, int height, float minTextSize, float maxTextSize) {
        if (minTextSize < 2) {
            minTextSize = 2;
        }
        if (textSize < minTextSize) {
            textSize = minTextSize;
        }
        // Holds whether the previous step shrank the text.
        boolean wasTooSmall = false;
        float sizer = 1;
        mPaint.setTypeface(textTypeface);
        do {
            /*
             * Stop once the size would switch from shrinking back to
             * growing, so the loop cannot bounce between a too large
             * and a too small size forever.
             */
            boolean tooLarge = sizer < 1;
            if (wasTooSmall && !tooLarge) {
                return textSize;
            }
            wasTooSmall = tooLarge;

            textSize *= sizer;
            // we should never go out of range
            if (textSize < minTextSize) {
                return minTextSize;
            } else if (textSize > maxTextSize) {
                return maxTextSize;
            }
            mPaint.setTextSize(textSize);
            sizer = textFits(mPaint, width, height, minText);
        } while (sizer != 1);
        return textSize;
    }

    public static void limitTextViewLines(TextView tv, int maxLines) {
        limitTextViewLines(tv, maxLines, ELLIPSIZE);
    }

    /**
     * Needs a laid-out view, since it reads line ends from the layout. It keeps the text up to the
     * end of line maxLines, drops as many characters as the ellipsis is long and appends the
     * ellipsis, so the ellipsis replaces the last characters of the final kept line.
     */
    private static void limitTextViewLines(TextView tv, int maxLines, String ellipsize) {
        if (tv.getLineCount() > maxLines) {
            int lastLineStart = tv.getLayout().getLineEnd(maxLines - 1);
            String text = tv.getText().subSequence(0, lastLineStart - ellipsize.length()) + ellipsize;
            tv.setText(text);
            tv.requestLayout();
        }
    }

    public static void adjustTextViewFontSize(TextView tv, String minText, int width, int height,
            float minTextSize, float maxTextSize) {
        float textSize = adjustFontSize(tv.getPaint(), tv.getTypeface(), tv.getTextSize(), minText,
                width, height, minTextSize, maxTextSize);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public static void adjustTextViewFontSize(TextView tv, String minText, int width, int height) {
        adjustTextViewFontSize(tv, minText, width, height, 2, 200);
    }

    public static void adjustTextViewFontSize(TextView tv, int width, int height, float minTextSize,
            float maxTextSize) {
        String minText = tv.getText().toString();
        // A width of zero or less, or a wrap_content view, becomes -1, so textFits fits by height
        // only; a wrap_content view widens to fit its text.
        if (width <= 0 || tv.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            width = -1;
        }
        adjustTextViewFontSize(tv, minText, width, height, minTextSize, maxTextSize);
    }

    public static void adjustTextViewFontSize(TextView tv, int width, int height) {
        adjustTextViewFontSize(tv, width, height, 2, 200);
    }

    public static void adjustTextViewFontSize(TextView tv, String minText, int height) {
        adjustTextViewFontSize(tv, minText, -1, height);
    }

    public static void adjustTextViewFontSize(TextView tv, int height) {
        adjustTextViewFontSize(tv, -1, height);
    }

    /**
     * Sets the view's layout height, then fits the text to half of it by height only; a height of
     * 60 gives text fitted to 30.
     */
    public static void adjustTextView(TextView tv, int height) {
        tv.getLayoutParams().height = height;
        adjustTextViewFontSize(tv, -1, height >> 1);
    }

    public static void adjustChildTextView(View parent, int childResourceId, int height) {
        View child = parent.findViewById(childResourceId);
        if (child != null && child instanceof TextView) {
            adjustTextView((TextView) child, height);
        }
    }

    /**
     * True when every character is a digit or one of the listed separators and symbols, so "+1
     * (555) 010-9999" passes while any letter fails. An empty string also returns true.
     */
    public static boolean isCallNumber(String transformed) {
        int N = transformed.length();
        for (int i = 0; i < N; i++) {
            switch (transformed.charAt(i)) {
                case ' ':
                case ':':
                case '\\':
                case '-':
                case '*':
                case '+':
                case ',':
                case '.':
                case '#':
                case '(':
                case ')':
                case '/':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Walks the view tree with an explicit stack rather than recursion. Each group's children are
     * pushed, and every TextView found gets the size in pixels; groups themselves are not resized.
     */
    public static void applyTextSize(View container, int size) {
        Stack<View> stack = new Stack<View>();
        stack.push(container);
        while (stack.size() > 0) {
            View view = stack.pop();
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int N = viewGroup.getChildCount();
                for (int i = 0; i < N; i++) {
                    stack.push(viewGroup.getChildAt(i));
                }
            } else if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }

    /**
     * getButton returns null for a button the dialog does not have, and such buttons are skipped.
     */
    private static void updateTextSizeButton(AlertDialog alertDialog, int typeButton) {
        final Button button = alertDialog.getButton(typeButton);
        if (button != null) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
        }
    }

    /**
     * Sets whichever of the three standard buttons exist to the small size in pixels.
     */
    public static void updateTextSizeButton(AlertDialog alertDialog) {
        TextUtil.updateTextSizeButton(
                alertDialog, DialogInterface.BUTTON_NEUTRAL);
        TextUtil.updateTextSizeButton(
                alertDialog, DialogInterface.BUTTON_NEGATIVE);
        TextUtil.updateTextSizeButton(
                alertDialog, DialogInterface.BUTTON_POSITIVE);
    }

}
