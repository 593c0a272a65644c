// Stand-in for FlycoDialog's message dialog (the library is not served): a title, a message and a
// row of buttons, each with its listener by position.
package com.flyco.dialog.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;

public class NormalDialog extends BaseDialog<NormalDialog> {
    private final TextView contentView;
    private final LinearLayout buttonRow;
    private String[] buttonTexts = {"Cancel", "OK"};
    private int buttonCount = 2;
    private OnBtnClickL[] listeners = new OnBtnClickL[0];

    public NormalDialog(Context context) {
        super(context);
        contentView = text(context, "", 16);
        panel.addView(contentView);
        buttonRow = new LinearLayout(context);
        panel.addView(buttonRow);
    }

    /** The message. */
    public NormalDialog content(String content) {
        contentView.setText(content);
        return this;
    }

    /** The button texts; an empty text leaves its button out. */
    public NormalDialog btnText(String... texts) {
        buttonTexts = texts;
        return this;
    }

    /** How many buttons. */
    public NormalDialog btnNum(int count) {
        buttonCount = count;
        return this;
    }

    /** The buttons' listeners, in the buttons' order. */
    public void setOnBtnClickL(OnBtnClickL... listeners) {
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
                    if (index < listeners.length) listeners[index].onBtnClick();
                    else dismiss();
                }
            });
            buttonRow.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        super.show();
    }
}
