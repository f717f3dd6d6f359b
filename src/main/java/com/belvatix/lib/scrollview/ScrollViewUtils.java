package com.belvatix.lib.scrollview;

class ScrollViewUtils {
    /**
     * The part, from 0 to 1, of the item from top to bottom that lies between visibleTop and
     * visibleBottom; an item with no height is not visible.
     */
    static float getVisiblePart(int top, int bottom, int visibleTop, int visibleBottom) {
        int height = bottom - top;
        // This is negative when the item lies wholly outside. For example, item 0 to 100 in window
        // 5 to 305 gives 95 / 100 = 0.95.
        int visibleHeight = Math.min(bottom, visibleBottom) - Math.max(top, visibleTop);
        if (height <= 0 || visibleHeight <= 0) {
            return 0.0f;
        }
        return (float) visibleHeight / height;
    }
}
