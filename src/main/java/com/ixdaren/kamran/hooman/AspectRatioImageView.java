/*
 * Sizes an image view so it keeps its drawable's aspect ratio. The constructor reads from XML
 * attributes which dimensions to match, an optional ancestor id and two ratios. onMeasure starts
 * from each spec size minus padding as the limits, may shrink those limits to a fraction of the
 * named ancestor's size, then rewrites one or both measure specs as EXACTLY from the drawable's
 * intrinsic size before passing them to ImageView's own measuring.
 */
package com.ixdaren.kamran.hooman;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * When set without matchHeight, the width spec passes through unchanged and only the height is
     * derived from the drawable; when both are set, both specs are replaced.
     */
    private final boolean  matchWidth;
    private final boolean  matchHeight;
    private final int      targetViewId;
    /**
     * Fraction of the target ancestor's width used as a width cap; at the default 1.0 it only
     * counts toward the cap if heightRatio differs from 1.0.
     */
    private final double   widthRatio;
    private final double   heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context,
            AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // match flags: 1 = width, 2 = height
        matchWidth    = (a.getInt(
                R.styleable.AspectRatioImageView_dimensionToMatch, 0) & 1)  == 1;
        matchHeight   = (a.getInt(
                R.styleable.AspectRatioImageView_dimensionToMatch, 0) & 2) == 2;
        // NO_ID means no ancestor cap; onMeasure tests for exactly this value.
        targetViewId  = a.getResourceId (
                R.styleable.AspectRatioImageView_targetViewId,  View.NO_ID);
        widthRatio    = a.getFloat     (
                R.styleable.AspectRatioImageView_widthRatio,  1.0f);
        heightRatio   = a.getFloat     (
                R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The typed array is recycled only after all five values are copied into final fields,
        // since they are not read from it again.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode     = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode    = MeasureSpec.getMode(heightMeasureSpec);
        int availWidth    = MeasureSpec.getSize(widthMeasureSpec);
        int availHeight   = MeasureSpec.getSize(heightMeasureSpec);
        int padHorizontal = getPaddingLeft()  + getPaddingRight();
        int padVertical   = getPaddingTop()   + getPaddingBottom();
        double maxWidth   = MeasureSpec.getSize(widthMeasureSpec)
                - padHorizontal;
        double maxHeight  = MeasureSpec.getSize(heightMeasureSpec)
                - padVertical;

        // With both ratios left at 1.0 the ancestor walk is skipped entirely, even when a target
        // id is set.
        if (targetViewId != View.NO_ID &&
            (widthRatio  != 1.0||
             heightRatio != 1.0))
        {
            // Walks upward and stops at the first ancestor with a matching id. If none matches,
            // the limits stay at spec size minus padding. The walk ends at the first parent that
            // is not a View, such as the window's root.
            ViewParent parent = getParent();
            while (parent instanceof View)
            {
                View targetView = (View)parent;
                if (targetView.getId() == targetViewId)
                {
                    ViewGroup.LayoutParams lp = targetView.getLayoutParams();
                    if (lp != null)
                    {
                        // lp.width is positive only for a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so those fall back to the
                        // ancestor's last recorded measured width. Example: a 400 px ancestor with
                        // widthRatio 0.5 and 20 px of horizontal padding gives widthDiff 180.
                        double targetWidth  = lp.width  > 0 ? lp.width  :
                            targetView.getMeasuredWidth();
                        double widthDiff    = targetWidth * widthRatio
                                - padHorizontal;

                        double targetHeight = lp.height  > 0 ? lp.height :
                            targetView.getMeasuredHeight();
                        double heightDiff   = targetHeight * heightRatio
                                - padVertical;

                        // Caps only tighten: a non-positive diff or one larger than the current
                        // limit is ignored. Continuing the example, a limit of 300 becomes 180,
                        // while a limit of 150 stays.
                        if (widthDiff  > 0 && maxWidth  > widthDiff )
                            maxWidth   = widthDiff;
                        if (heightDiff > 0 && maxHeight > heightDiff)
                            maxHeight  = heightDiff;
                    }
                    // The break ends the walk at the first matching ancestor, even when its layout
                    // params are null.
                    break;
                }
                parent = targetView.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            if (matchWidth && matchHeight)
            {
                double intrWidth    = drawable.getIntrinsicWidth();
                double intrHeight   = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so a non-positive size leaves
                // both specs untouched.
                if (intrWidth  > 0 && intrHeight > 0)
                {
                    // The smaller scale makes the image fit inside both limits. Example: limits
                    // 300x500 and a 600x400 drawable give factors 0.5 and 1.25, so 0.5 wins and
                    // the content size is 300x200 before padding is added back.
                    double factor = Math.min(
                            Math.abs(maxWidth /intrWidth),
                            Math.abs(maxHeight/intrHeight));

                    int sizeWidth  = (int)(intrWidth  * factor + 0.5)
                            + padHorizontal;
                    int sizeHeight = (int)(intrHeight * factor + 0.5)
                            + padVertical;

                    widthMeasureSpec  = MeasureSpec.makeMeasureSpec(
                            sizeWidth,  MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            sizeHeight, MeasureSpec.EXACTLY);
                }
            }
            else
            if (matchWidth)
            {
                double intrWidth    = drawable.getIntrinsicWidth();
                double intrHeight   = drawable.getIntrinsicHeight();
                if (intrWidth > 0)
                {
                    // Height follows the width limit through the drawable's ratio, rounded half
                    // up. Example: a 300 px width limit and a 600x400 drawable give 200 plus the
                    // vertical padding.
                    int sizeHeight = (int)(
                            maxWidth * intrHeight/intrWidth + 0.5)
                            + padVertical;

                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            sizeHeight, MeasureSpec.EXACTLY);
                }
            }
            else
            if (matchHeight)
            {
                double intrWidth    = drawable.getIntrinsicWidth();
                double intrHeight   = drawable.getIntrinsicHeight();
                if (intrHeight > 0)
                {
                    // Mirror of the width case. Example: a 200 px height limit and a 600x400
                    // drawable give 300 plus the horizontal padding.
                    int sizeWidth  = (int)(
                            maxHeight * intrWidth/intrHeight + 0.5)
                            + padHorizontal;

                    widthMeasureSpec  = MeasureSpec.makeMeasureSpec(
                            sizeWidth,  MeasureSpec.EXACTLY);
                }
            }
        }

        // Specs that no branch rewrote reach ImageView exactly as the parent passed them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
