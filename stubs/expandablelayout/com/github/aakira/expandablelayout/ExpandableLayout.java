// Stand-in for aakira expandable-layout's ExpandableLayout: what a caller can do with any expandable layout.
package com.github.aakira.expandablelayout;

public interface ExpandableLayout {

    /** Opens the layout when it is closed, closes it when it is open. */
    void toggle();
}
