package com.dravorio.demo.classes;

/**
 * One row of the navigation drawer: a Font Awesome glyph and its title.
 */
public class DrawerItem {

    String icon;
    String title;

    public DrawerItem(String icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
