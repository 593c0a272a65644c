// Stand-in for FlycoDialog's message dialog (the library is not served; the app calls it by these
// short names): a title, a message and a row of buttons, each with its listener by position.
package com.flyco.dialog.d;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.b.a;

public class b_2 extends BaseDialog<b_2> {
    private final TextView contentView;
    private final LinearLayout buttonRow;
    private String[] buttonTexts = {"Cancel", "OK"};
    private int buttonCount = 2;
    private a[] listeners = new a[0];

    public b_2(Context context) {
        super(context);
        contentView = text(context, "", 16);
        panel.addView(contentView);
        buttonRow = new LinearLayout(context);
        panel.addView(buttonRow);
    }

    /** The message. */
    public b_2 b(String content) {
        contentView.setText(content);
        return this;
    }

    /** The button texts; an empty text leaves its button out. */
    public b_2 a(String... texts) {
        buttonTexts = texts;
        return this;
    }

    /** How many buttons. */
    public b_2 a(int count) {
        buttonCount = count;
        return this;
    }

    /** The buttons' listeners, in the buttons' order. */
    public void a(a... listeners) {
        this.listeners = listeners;
    }

    @Override
    public void show() {
        buttonRow.removeAllViews();
        for (int i = 0; i < Math.min(buttonCount, buttonTexts.length); i++) {
            if (buttonTexts[i].isEmpty()) continue;
            final int index = i;
            Button button = new Button(getContext());
            button.setText(buttonTexts[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index < listeners.length) listeners[index].a();
                    else dismiss();
                }
            });
            buttonRow.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        super.show();
    }
}
