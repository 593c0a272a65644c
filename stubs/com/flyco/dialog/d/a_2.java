// Stand-in for FlycoDialog's action sheet (the library is not served; the app calls it by these
// short names): a title, the entries to choose from and a cancel button.
package com.flyco.dialog.d;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import java.util.Arrays;

public class a_2 extends BaseDialog<a_2> {
    private final Button cancelButton;

    public a_2(Context context, String[] entries, View anchor) {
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
    public a_2 b(String text) {
        cancelButton.setText(text);
        return this;
    }
}
