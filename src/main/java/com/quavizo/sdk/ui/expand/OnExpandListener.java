/*
 * Told by ExpandableLayoutItem after each header tap whether its content is now open.
 */
package com.quavizo.sdk.ui.expand;

public interface OnExpandListener {

    void onExpand(boolean expanded);
}
