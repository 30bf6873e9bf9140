// Stand-in for aakira expandable-layout's ExpandableLayoutListener: told before an expandable layout opens or closes.
package com.github.aakira.expandablelayout;

public interface ExpandableLayoutListener {

    /** Called just before the layout opens. */
    void onPreOpen();

    /** Called just before the layout closes. */
    void onPreClose();
}
