/*
 * ImageView that sizes itself from its drawable's aspect ratio. The constructor reads from XML
 * attributes which dimension is fixed, plus an optional ancestor id and size ratios. onMeasure
 * computes the space inside the padding and may shrink it to a fraction of that ancestor's size.
 * It then rewrites one or both measure specs as EXACTLY sizes from the drawable's intrinsic
 * proportions. Without a drawable, a fixed dimension or a positive intrinsic size, ImageView
 * measures unchanged.
 */
package com.fennorex.dabkalibanaisewithout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

@SuppressWarnings("unused")
public class AspectRatioImageView extends ImageView
{
    private final boolean  fixWidth;
    private final boolean  fixHeight;
    private final int      parentId;
    private final double   widthRatio;
    private final double   heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The styled attributes must be recycled once read, which is why all five values are
        // copied into final fields first.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fixDimension is a bit flag: 1 fixes width, 2 fixes height, 3 fixes both.
        this.fixWidth = (a.getInt(R.styleable.AspectRatioImageView_fixDimension, 0) & 1) == 1;
        this.fixHeight = (a.getInt(R.styleable.AspectRatioImageView_fixDimension, 0) & 2) == 2;
        // parentId is an ancestor id; the two ratios are of that ancestor's size, both defaulting
        // to 1.0.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, ViewGroup.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Allowed sizes exclude padding; padding is added back to each computed size, so the
        // drawable itself gets the allowed space.
        int adjustedPaddingWidth = getPaddingLeft() + getPaddingRight();
        int adjustedPaddingHeight = getPaddingTop() + getPaddingBottom();
        double allowedWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - adjustedPaddingWidth;
        double allowedHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - adjustedPaddingHeight;

        // If designated parent is available, adjust allowedWidth and allowedHeight to that of the parent
        if(this.parentId != ViewGroup.NO_ID && (this.widthRatio != 1.0d || this.heightRatio != 1.0d))
        {
            // The search runs only when a ratio differs from 1.0. It walks up from the direct
            // parent until a view with the given id is found; if none matches, the allowed sizes
            // stay as the specs gave them.
            View v = (View)getParent();
            while(v != null)
            {
                if(v.getId() == this.parentId)
                {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if(params != null)
                    {
                        // A positive layout width is a fixed size; match_parent and wrap_content
                        // are negative, so the ancestor's last measured width is used instead.
                        // Example: width 400 with ratio 0.5 gives 200, and 20 of padding leaves
                        // 180.
                        double parentWidth = (params.width > 0 ? params.width : v.getMeasuredWidth()) * widthRatio;
                        double newAllowedWidth = parentWidth - adjustedPaddingWidth;

                        double parentHeight = (params.height > 0 ? params.height : v.getMeasuredHeight()) * heightRatio;
                        double newAllowedHeight = parentHeight - adjustedPaddingHeight;

                        // The ancestor limit can only shrink the allowed size, never enlarge it,
                        // and is ignored when not positive.
                        allowedHeight = (newAllowedHeight > 0 && allowedHeight > newAllowedHeight) ? newAllowedHeight : allowedHeight;
                        allowedWidth = (newAllowedWidth > 0 && allowedWidth > newAllowedWidth) ? newAllowedWidth : allowedWidth;
                    }
                    break;
                }
                v = (View)v.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if(drawable == null)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            if(fixWidth && fixHeight)
            {
                // Scale the drawable to fit inside the allowed area while keeping its aspect ratio
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();
                if(width > 0d && height > 0d)
                {
                    // Uses the smaller scale so both sides fit. Example: allowed 300 by 200 with a
                    // 150 by 150 drawable gives scales 2.0 and 1.33, so 1.33 is used and the view
                    // becomes 200 by 200 plus padding.
                    double zoomRatio = Math.min(Math.abs(allowedWidth / width), Math.abs(allowedHeight / height));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    int adjustedWidth = (int)(zoomRatio * width + 0.5) + adjustedPaddingWidth;
                    int adjustedHeight = (int)(zoomRatio * height + 0.5) + adjustedPaddingHeight;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedWidth, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if(fixWidth)
            {
                int desiredHeight;
                double width = drawable.getIntrinsicWidth();
                if(width > 0d)
                {
                    // Only the height is replaced; the width spec is passed on as received.
                    // Example: allowed width 300 with a 200 by 100 drawable gives height 150 plus
                    // vertical padding.
                    desiredHeight = (int)((allowedWidth * drawable.getIntrinsicHeight() / width) + 0.5) + adjustedPaddingHeight;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if(fixHeight)
            {
                int desiredWidth;
                double height = drawable.getIntrinsicHeight();
                if(height > 0d)
                {
                    // Mirror of the width case: the width follows the allowed height times the
                    // drawable's width-to-height ratio, and the height spec is left as received.
                    desiredWidth = (int)((allowedHeight * drawable.getIntrinsicWidth() / height) + 0.5) + adjustedPaddingWidth;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
