/*
 * Stand-in for the FlowLayoutManager library's Alignment (outside code, not served): the one
 * alignment the app uses.
 */
package com.xiaofeng.flowlayoutmanager;

public enum Alignment {
    LEFT
}
