/*
 * A custom dialog inflated from dialog_j_alert, with a title, an optional image, content text and
 * either an OK/Cancel pair or a single OK button. Every button first calls its listener, if one is
 * set, and then dismisses. The setters fill in the title, image and content and make those views
 * visible, and setButtonMode(1) swaps the pair for the lone OK row. Touching outside does not
 * close it, and its window background is transparent so only the layout's own drawing shows.
 */
package com.zalderix.multylamp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;

public class AlertDialog extends Dialog {
    private TextView titleText;
    private TextView contentText;
    private ImageView titleImage;
    private LinearLayout okCancelLayout;
    private LinearLayout okLayout;


    private TextView okButton;
    private TextView loneOkButton;
    private TextView cancelButton;
    /**
     * Shared by both OK buttons; while it is null, either button just closes the dialog.
     */
    private OnOkListener okListener;
    private OnCancelListener cancelListener;

    public AlertDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_j_alert, null);
        setContentView(view);

        titleText = (TextView) view.findViewById(R.id.title);
        contentText = (TextView) view.findViewById(R.id.content);
        okButton = (TextView) view.findViewById(R.id.btnOK);
        loneOkButton = (TextView) view.findViewById(R.id.btnOK2);
        cancelButton = (TextView) view.findViewById(R.id.btnCancel);

        titleImage = (ImageView) view.findViewById(R.id.titleImage);

        okCancelLayout = (LinearLayout) view.findViewById(R.id.layout_OKAndCancel);
        okLayout = (LinearLayout) view.findViewById(R.id.layout_OK2);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it is called while the dialog is still
                // showing.
                if (okListener != null) {
                    okListener.onOk();
                }
                dismiss();
            }
        });

        // Sits in the single-button row that setButtonMode(1) reveals and does exactly what
        // okButton does.
        loneOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onOk();
                }
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
                dismiss();
            }
        });

        setCanceledOnTouchOutside(false);
        // The window background is made transparent so only the inflated layout is drawn.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public void setTitleImage(int resourceId) {
        titleImage.setImageResource(resourceId);
        titleImage.setVisibility(View.VISIBLE);
    }

    public void setOkListener(OnOkListener okListener) {
        this.okListener = okListener;
    }

    public void setCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setTitleText(String title) {
        // Visibility is set along with the text, so the title view is shown once any caller sets a
        // title.
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);
    }

    /**
     * Only the value 1 changes anything; any other value leaves the rows as they are, and nothing
     * here switches back to the pair.
     */
    public void setButtonMode(int type) {
        if (type == 1) {
            okCancelLayout.setVisibility(View.GONE);
            okLayout.setVisibility(View.VISIBLE);
        }

    }

    public void setContentText(String content) {
        contentText.setText(content);
        contentText.setVisibility(View.VISIBLE);
    }

    public interface OnOkListener {
        public void onOk();
    }

    /**
     * This nested type, not the platform's DialogInterface.OnCancelListener, is what
     * cancelListener holds; only the Cancel button calls it, so a back-press cancel does not.
     */
    public interface OnCancelListener {
        public void onCancel();
    }
}
