// Stand-in for aakira expandable-layout's ExpandableLayoutListenerAdapter: an ExpandableLayoutListener that does nothing, to override in part.
package com.github.aakira.expandablelayout;

public abstract class ExpandableLayoutListenerAdapter implements ExpandableLayoutListener {

    @Override
    public void onPreOpen() {
    }

    @Override
    public void onPreClose() {
    }
}
