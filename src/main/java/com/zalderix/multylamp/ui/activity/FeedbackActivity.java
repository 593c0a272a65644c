/*
 * When OK is pressed, reads and trims the feedback box, then hands the text to an email app the
 * user picks, as the body of a message with the Feedback subject.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;

/**
 * Sends the user's feedback by email; empty text is refused.
 */
public class FeedbackActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        showToolbar(R.string.Feedback);
        final EditText text = findViewById(R.id.editText1);
        findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String feedback = text.getText().toString().trim();
                // Text of only whitespace counts as empty after the trim and just shows a toast.
                if (feedback.isEmpty()) {
                    Toast.makeText(FeedbackActivity.this, getString(R.string.FeedbackEmpty), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent email = new Intent(Intent.ACTION_SEND);
                // message/rfc822 narrows the chooser to apps that send email.
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Feedback));
                email.putExtra(Intent.EXTRA_TEXT, feedback);
                startActivity(Intent.createChooser(email, getString(R.string.Feedback)));
                // The screen closes once the chooser is shown, whether or not the mail is then
                // sent.
                finish();
            }
        });
    }
}
