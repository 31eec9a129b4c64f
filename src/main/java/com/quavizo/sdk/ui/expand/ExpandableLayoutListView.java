/*
 * A ListView that adds no behaviour. Its three constructors let it be created in code or inflated
 * from layout XML, with or without a default style attribute.
 */
package com.quavizo.sdk.ui.expand;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of ExpandableLayoutItem rows; each row opens and closes itself.
 */
public class ExpandableLayoutListView extends ListView {

    public ExpandableLayoutListView(Context context) {
        super(context);
    }

    public ExpandableLayoutListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLayoutListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
