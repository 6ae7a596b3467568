/*
 * Lets list entries report and toggle whether they accept clicks.
 */
package com.altabex.ui.model;

public interface IListItem {
    boolean isClickable();
    void setClickable(boolean bClickable);
}
