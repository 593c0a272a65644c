// Part of the FlycoDialog stand-in (the library is not served): what its dialogs share, a panel
// built in code with a title, an optional list of entries, and the animations it shows and goes
// with.
package com.flyco.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.animation.BaseAnimatorSet;
import com.flyco.dialog.listener.OnOperItemClickL;

import java.util.List;

@SuppressWarnings("unchecked")
public abstract class BaseDialog<T extends BaseDialog<T>> extends Dialog {
    protected final LinearLayout panel;
    protected final TextView titleView;
    private BaseAnimatorSet showAnimation;
    private BaseAnimatorSet dismissAnimation;
    private OnOperItemClickL itemListener;

    BaseDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(32, 24, 32, 24);
        titleView = text(context, "", 20);
        panel.addView(titleView);
        setContentView(panel);
    }

    static TextView text(Context context, String text, int sp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(Color.rgb(34, 34, 34));
        view.setPadding(0, 16, 0, 16);
        return view;
    }

    /** Adds the entries as a list whose choice goes to the item listener. */
    void addList(List<String> entries) {
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemListener != null) itemListener.onOperItemClick(parent, view, position, id);
            }
        });
        panel.addView(list);
    }

    /** The title. */
    public T title(String title) {
        titleView.setText(title);
        return (T) this;
    }

    /** Whether the title shows. */
    public T isTitleShow(boolean shown) {
        titleView.setVisibility(shown ? View.VISIBLE : View.GONE);
        return (T) this;
    }

    /** The animation the dialog shows with. */
    public T showAnim(BaseAnimatorSet animation) {
        showAnimation = animation;
        return (T) this;
    }

    /** The animation the dialog goes with. */
    public T dismissAnim(BaseAnimatorSet animation) {
        dismissAnimation = animation;
        return (T) this;
    }

    /** The listener of the chosen entry. */
    public void setOnOperItemClickL(OnOperItemClickL listener) {
        itemListener = listener;
    }

    @Override
    public void show() {
        super.show();
        if (showAnimation != null) showAnimation.playOn(panel, null);
    }

    @Override
    public void dismiss() {
        if (dismissAnimation == null || !isShowing()) {
            super.dismiss();
            return;
        }
        dismissAnimation.playOn(panel, new Runnable() {
            @Override
            public void run() {
                BaseDialog.super.dismiss();
            }
        });
    }
}
