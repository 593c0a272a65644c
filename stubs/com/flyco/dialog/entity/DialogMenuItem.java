// Stand-in for FlycoDialog's menu item (the library is not served): an entry of a list dialog.
package com.flyco.dialog.entity;

public class DialogMenuItem {
    public final String name;
    public final int iconId;

    public DialogMenuItem(String name, int iconId) {
        this.name = name;
        this.iconId = iconId;
    }
}
