// Stand-in for aakira expandable-layout's ExpandableLinearLayout: a vertical LinearLayout that shows its
// content when open and hides it when closed (at once, without animation). It starts closed.
package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout implements ExpandableLayout {

    private boolean expanded;
    private boolean inRecyclerView;
    private ExpandableLayoutListener listener;

    public ExpandableLinearLayout(Context context) {
        this(context, null);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        show(false);
    }

    /** Kept only: this stand-in opens and closes the same way inside a RecyclerView or not. */
    public void setInRecyclerView(boolean inRecyclerView) {
        this.inRecyclerView = inRecyclerView;
    }

    public void setListener(ExpandableLayoutListener listener) {
        this.listener = listener;
    }

    /** Sets the state without telling the listener. */
    public void setExpanded(boolean expanded) {
        show(expanded);
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    public void expand() {
        if (listener != null) {
            listener.onPreOpen();
        }
        show(true);
    }

    public void collapse() {
        if (listener != null) {
            listener.onPreClose();
        }
        show(false);
    }

    private void show(boolean expanded) {
        this.expanded = expanded;
        setVisibility(expanded ? VISIBLE : GONE);
    }
}
