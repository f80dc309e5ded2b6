/*
 * Holds one drawer row's title, which NavigationDrawerAdapter shows as its text.
 */
package com.renribex.droid.statistics.model;

public class NavDrawerItem {
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
