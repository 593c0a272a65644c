// Stand-in for FlycoDialog's list dialog (the library is not served): a title and the entries to
// choose from.
package com.flyco.dialog.widget;

import android.content.Context;

import com.flyco.dialog.entity.DialogMenuItem;

import java.util.ArrayList;
import java.util.List;

public class NormalListDialog extends BaseDialog<NormalListDialog> {
    /**
     * Only each item's name is shown; iconId is dropped here, while FlycoDialog shows the icon.
     */
    public NormalListDialog(Context context, ArrayList<DialogMenuItem> items) {
        super(context);
        List<String> names = new ArrayList<String>();
        for (DialogMenuItem item : items) names.add(item.name);
        addList(names);
    }
}
