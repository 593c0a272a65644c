/*
 * A text-input dialog with a title, two edit fields and OK and Cancel buttons. OK hands the first
 * field's text to the input listener and dismisses; Cancel calls its listener and dismisses;
 * either does nothing more when its listener is null. Touching outside does not close it, and the
 * window background is transparent.
 */
package com.zalderix.multylamp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;

public class InputDialog extends Dialog {

    private TextView titleText;
    private EditText inputEdit,extraInputEdit;

    private TextView cancelButton;
    private TextView okButton;
    private OnInputListener inputListener;
    private OnCancelListener cancelListener;

    public InputDialog(Context context) {
        // requestWindowFeature has to come before setContentView, since Android rejects window
        // feature requests once content has been added.
        super(context, R.style.dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
        setContentView(view);

        inputEdit = (EditText) view.findViewById(R.id.editText1);
        extraInputEdit = (EditText) view.findViewById(R.id.editText2);
        titleText = (TextView) view.findViewById(R.id.title);
        cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        okButton = (TextView) view.findViewById(R.id.btnOK);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
                InputDialog.this.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputListener != null) {
                    // Only the first field's text is passed, as a String, which is "" when the
                    // field is empty; the listener runs before dismiss.
                    inputListener.onInput(inputEdit.getText().toString());
                }
                InputDialog.this.dismiss();
            }
        });

        // Only the two buttons close it; the transparent background leaves the layout's own
        // drawing.
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }




    public void setInputListener(OnInputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setTitleText(String title) {
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);
    }

    /**
     * The hint goes on the first field only, the one whose text onInput receives.
     */
    public void setInputHint(String inputHint) {
        inputEdit.setHint(inputHint);
    }


    public interface OnInputListener {
        public void onInput(String input);
    }

    public interface OnCancelListener {
        public void onCancel();
    }
}
