/*
 * Shows the latest log message in a full-width Android text view that adds itself to the injected
 * parent view group on construction. Each call to log replaces the text rather than appending to
 * it. A hierarchy listener on the parent brings this view to the front whenever another child is
 * added, so it stays drawn above the rest.
 */
package com.calbeto.pdk.log.view.impl.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbeto.pdk.log.view.api.shared.LogView;

import javax.inject.Inject;
import javax.inject.Named;

public class LogViewDefaultImpl extends TextView implements LogView {

    private ViewGroup parentView;

    @Inject
    public LogViewDefaultImpl(@Named("playerView") ViewGroup parentView) {
        // The context comes from the parent, and parentView must be assigned before addToParent
        // uses it.
        super(parentView.getContext());
        this.parentView = parentView;
        addToParent();
    }

    private void addToParent() {
        parentView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView me = this;
        // A view group holds one hierarchy-change listener, so this replaces any listener already
        // set on the parent.
        parentView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Skipping itself avoids reacting to its own addition; children added to other
                // groups are ignored.
                if (parent == parentView && child != me) {
                    parentView.bringChildToFront(me);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    @Override
    public void log(String message) {
        setText(message);
    }
}
