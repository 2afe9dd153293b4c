/*
 * Shows a centered, full-width dialog with a single message and an okay button, built from the
 * dialog_only_text layout. The constructor only stores the message and the optional click
 * callback. onCreate binds them, and a click on the okay button calls the callback's onPositive
 * and then closes the dialog.
 */
package com.galnotia.prumobile.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galnotia.prumobile.R;
import com.galnotia.prumobile.util.Util;

public class ViewDialog extends Dialog {

    private TextView text;
    private Button dialogBtn_okay;
    private String msg;
    private Util.onDialogClickEvent mEvent;

    public ViewDialog(@NonNull Activity activity, String msg, Util.onDialogClickEvent mevent) {

        super(activity);
        this.msg = msg;
        mEvent = mevent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android does not accept a window feature
        // request after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutInflater().inflate(R.layout.dialog_only_text,null));

        Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        text = (TextView) findViewById(R.id.dialog_msg);
        dialogBtn_okay = (Button) findViewById(R.id.btn_okay);

        text.setText(msg);
        dialogBtn_okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, so it still sees the dialog on screen.
                if (mEvent != null){
                    mEvent.onPositive();
                    dismiss();
                }
            }
        });
    }
}
