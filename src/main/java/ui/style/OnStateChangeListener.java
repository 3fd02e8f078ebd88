/*
 * Single-method callback that receives a CheckState value.
 */
package ui.style;

import widget.CheckState;

public interface OnStateChangeListener {
    void onStateChanged(CheckState checkedState);
}
