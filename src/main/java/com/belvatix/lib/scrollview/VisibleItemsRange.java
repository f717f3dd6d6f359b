/*
 * Holds the visible item span ReactScrollView emits and compares.
 */
package com.belvatix.lib.scrollview;

class VisibleItemsRange {
    /**
     * Stays -1 when no item is visible.
     */
    int minIdx = -1;
    float minIdxVisiblePart = 0.0f;
    int maxIdx = -1;
    float maxIdxVisiblePart = 0.0f;
    int fromReactTag = -1;
    int toReactTag = -1;
  }
