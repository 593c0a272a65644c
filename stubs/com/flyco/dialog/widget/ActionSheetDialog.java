// Stand-in for FlycoDialog's action sheet (the library is not served): a title, the entries to
// choose from and a cancel button.
package com.flyco.dialog.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import java.util.Arrays;

public class ActionSheetDialog extends BaseDialog<ActionSheetDialog> {
    private final Button cancelButton;

    /**
     * anchor is ignored in this stub; FlycoDialog animates it along with the sheet.
     */
    public ActionSheetDialog(Context context, String[] entries, View anchor) {
        super(context);
        getWindow().setGravity(Gravity.BOTTOM);
        addList(Arrays.asList(entries));
        cancelButton = new Button(context);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        panel.addView(cancelButton);
    }

    /** The cancel button's text. */
    public ActionSheetDialog cancelText(String text) {
        cancelButton.setText(text);
        return this;
    }
}
