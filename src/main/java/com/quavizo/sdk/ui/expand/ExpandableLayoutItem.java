package com.quavizo.sdk.ui.expand;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of two children: the first is the header, the second the content. The content starts
 * closed; a tap on the header opens or closes it and tells the listener the new state.
 */
public class ExpandableLayoutItem extends LinearLayout {

    private View content;
    private boolean opened = false;
    private OnExpandListener listener;

    public ExpandableLayoutItem(Context context) {
        super(context);
    }

    public ExpandableLayoutItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View header = getChildAt(0);
        content = getChildAt(1);
        content.setVisibility(View.GONE);
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                opened = !opened;
                content.setVisibility(opened ? View.VISIBLE : View.GONE);
                if (listener != null) {
                    listener.onExpand(opened);
                }
            }
        });
    }

    public void setOnExpandListener(OnExpandListener listener) {
        this.listener = listener;
    }
}
