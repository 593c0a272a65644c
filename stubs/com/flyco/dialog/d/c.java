// Stand-in for FlycoDialog's list dialog (the library is not served; the app calls it by these
// short names): a title and the entries to choose from.
package com.flyco.dialog.d;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class c extends BaseDialog<c> {
    public c(Context context, ArrayList<com.flyco.dialog.a.a> items) {
        super(context);
        List<String> names = new ArrayList<String>();
        for (com.flyco.dialog.a.a item : items) names.add(item.name);
        addList(names);
    }
}
