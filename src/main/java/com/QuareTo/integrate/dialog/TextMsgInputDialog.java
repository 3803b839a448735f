/*
 * A bottom-anchored dialog whose send button passes the trimmed text to the registered listener
 * and then empties the field. The caller registers that listener through setmOnTextSendListener
 * and shows the dialog itself.
 */
package com.QuareTo.integrate.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.PanGuDangJian.R;

/**
 * The chat input bar at the bottom of the screen: a text field and a send button that hands the
 * text to the listener and clears the field.
 */
public class TextMsgInputDialog extends Dialog {
    private EditText editText;
    private OnTextSendListener mOnTextSendListener;

    public interface OnTextSendListener {
        void onTextSend(String msg, boolean tanmuOpen);
    }

    public TextMsgInputDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_input);
        // Anchors the window to the bottom edge instead of the dialog's default position.
        getWindow().setGravity(Gravity.BOTTOM);
        editText = findViewById(R.id.edit_text);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnTextSendListener != null) {
                    // Blank input is still sent, as an empty string, and the second argument is
                    // always false here.
                    mOnTextSendListener.onTextSend(editText.getText().toString().trim(), false);
                }
                // The field is cleared even when no listener is set, so that text is dropped.
                editText.setText("");
            }
        });
    }

    public void setmOnTextSendListener(OnTextSendListener onTextSendListener) {
        this.mOnTextSendListener = onTextSendListener;
    }
}
