package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that expands its measured height to the font's full line spacing when needed. In addition, it
 * automatically shrinks the font to fit if the text is too long.
 */
public class ReducedLineSpacingTextView extends TextView {

    /**
     * The text it shrinks toward is either the whole text or, when multi-line, its longest word,
     * since only a single word cannot wrap.
     */
    private final String TAG = "ReducedLineSpacingTextView";

    private final float lineSpacingMultiplier = 1.5f;
    private final String fontPath = "fonts/fsecuresans-bold-webfont.ttf";
    private String fittedText;
    private boolean singleLine;
    private Paint measurePaint = new Paint();

    public ReducedLineSpacingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ReducedLineSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReducedLineSpacingTextView(Context context) {
        super(context);
    }

    @Override
    public void setSingleLine(boolean set) {
        // Only records the flag; the base class is not told, so line handling is unchanged and
        // only the fitting uses it.
        singleLine = set;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Measured width includes padding; exceedsWidth and shrinkTextToFit subtract it
        // themselves.
        final int contentWidth = getMeasuredWidth();
        if (exceedsWidth(contentWidth)) {
            shrinkTextToFit(contentWidth);
        }

        //use 100% line spacing
        int lineHeight = getLineHeight();
        int fontSpacing = getPaint().getFontMetricsInt(null);
        int delta = fontSpacing - lineHeight;
        if (delta > 0) {
            //font spacing is larger than actual line height, expand view height to accommodate that
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + delta);
        }
    }

    private void shrinkTextToFit(int viewWidth) {

        final int contentWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        String displayText = getDisplayText();
        measurePaint.set(getPaint());

        float lower = 2; //fonts should never get smaller than 2 points
        // Example: a 20px size gives an upper bound of 38px, so the search may also grow text up
        // to near double.
        float upper = getPaint().getTextSize() * 2 - 2; //start size is double

        //bisecting search of optimal font size to fit
        while (upper - lower > 1.5f) {
            float size = (upper + lower) / 2;
            measurePaint.setTextSize(size);

            if (measurePaint.measureText(displayText) >= contentWidth) {
                upper = size;
            } else {
                lower = size;
            }
        }
        //set the text size to lower bound, which ensures that text fits into space
        setTextSize(TypedValue.COMPLEX_UNIT_PX, lower);
    }

    /***
     * Measures text to be displayed, and compares to available width.
     *
     * @param viewWidth the width of the view, including padding
     * @return true if text is to be shrunk
     */
    private boolean exceedsWidth(int viewWidth) {
        int availableWidth = viewWidth - getPaddingLeft() - getPaddingRight();

        if (availableWidth > 0 && getText() != null) {
            final String nextText = getDisplayText();
            if (getPaint().measureText(nextText) > availableWidth) {
                return true;
            }
        }

        return false;
    }

    /***
     * Checks if text is wrapping outside view bounds, and limits text size accordingly
     */
    @Override
    public boolean onPreDraw() {
        boolean result = super.onPreDraw();

        if (result) {
            final int availableHeightPixel = getHeight() - getPaddingBottom() - getPaddingTop();
            boolean hassize = availableHeightPixel > 0;

            boolean shouldShrink = hassize && (getText() != null) && (getLayout() != null) && (getLayout().getHeight() > availableHeightPixel);

            if (shouldShrink) {
                float textSize = getTextSize();
                //pre-draw is called more than once so want to have a lower and more practical threshold
                //20 is an arbitrary lower limit
                if (textSize > 20) {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 3);
                    //false here will cancel this draw pass so the text is redrawn with the new size
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        // Clears the cached fitted text so the new text is measured.
        fittedText = null;

        // Before layout the width is 0, and exceedsWidth returns false, so nothing is shrunk until
        // onSizeChanged.
        int width = getWidth();

        if (exceedsWidth(width)) {
            shrinkTextToFit(width);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw) {
            if (exceedsWidth(w)) {
                shrinkTextToFit(w);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clear the typeface cache.
        Typefaces.clearCache();
        super.onDetachedFromWindow();
    }

    /**
     * The result is cached in fittedText until the text changes; the transformation, for example
     * all caps, is applied so that the measured text matches what is drawn.
     */
    private String getDisplayText() {
        if (getText() == null) {
            fittedText = "";
        } else if (fittedText == null) {
            if (singleLine) {
                fittedText = getText().toString();
            } else {
                // Splits only on spaces; text with other breaks counts as a single longer word.
                String[] split = getText().toString().split(" ");
                String longestWord = "";
                for (String word : split) {
                    if (word.length() > longestWord.length()) {
                        longestWord = word;
                    }
                }
                CharSequence longestTransformed = longestWord;
                TransformationMethod method = getTransformationMethod();
                if (method != null) {
                    longestTransformed = method.getTransformation(longestWord, this);
                }
                fittedText = longestTransformed.toString();
            }
        }
        return fittedText;
    }

    /**
     * Span that applies its Typeface to the text paint.
     */
    static class CustomTypefaceSpan extends TypefaceSpan {
        private Typeface typeface;

        /**
         * The typeface starts null and is applied as is to both draw and measure paints.
         */
        protected CustomTypefaceSpan() {
            super((String) null);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
            tp.setTypeface(typeface);
        }
    }
}
