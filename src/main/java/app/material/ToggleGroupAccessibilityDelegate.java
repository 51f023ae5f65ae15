/*
 * Accessibility delegate that describes each button in a MaterialButtonToggleGroup as an item in a
 * single-row collection. Its position is its index among the group's visible buttons, found by
 * indexWithinVisibleButtons.
 */
package app.material;

import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

public final class ToggleGroupAccessibilityDelegate extends AccessibilityDelegateCompat {
    public final MaterialButtonToggleGroup toggleGroup;

    public ToggleGroupAccessibilityDelegate(MaterialButtonToggleGroup toggleGroup) {
        this.toggleGroup = toggleGroup;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // Arguments are row 0, row span 1, column, column span 1, not a heading, and selected when
        // the button is checked. A host that is not a MaterialButton gets column -1.
        info.setCollectionItemInfo(AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(0, 1, host instanceof MaterialButton ? this.indexWithinVisibleButtons(host) : -1, 1, false, ((MaterialButton)host).isChecked()));
    }

    // Counts the visible buttons before the child; -1 if the child is not in the group
    private final int indexWithinVisibleButtons(View child) {
        int index = 0;
        for(int i = 0; true; ++i) {
            MaterialButtonToggleGroup group = this.toggleGroup;
            if(i >= group.getChildCount()) {
                break;
            }
            if(group.getChildAt(i) == child) {
                return index;
            }
            // Non-button children and GONE buttons are skipped. Example: for children [A visible,
            // B GONE, C visible], C gets index 1.
            if(group.getChildAt(i) instanceof MaterialButton && group.getChildAt(i).getVisibility() != View.GONE) {
                ++index;
            }
        }
        return -1;
    }
}
