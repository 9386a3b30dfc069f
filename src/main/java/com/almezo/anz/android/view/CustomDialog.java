/*
 * Builder collects a message, the positive button's text and listener, and whether to show one
 * button or two. create() inflates layout_custom_dialog into a CustomDialog with the Dialog style.
 * The positive button runs the listener and then dismisses. The cancel button appears only in
 * two-button mode and cancels instead. Touching outside does not close the dialog.
 */
package com.almezo.anz.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.almezo.anz.android.R;

/**
 * A message dialog with either two buttons (positive and cancel) or a single button. Built with
 * {@link Builder}.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        private static final String DEFAULT_POSITIVE_TEXT = "确定";
        private static final String DEFAULT_NEGATIVE_TEXT = "取消";

        private final Context mContext;
        private CharSequence mMessage;
        private String mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        /**
         * setPositiveButton and setSingleButton both write this flag, the text and the listener,
         * so whichever is called last decides the layout.
         */
        private boolean mSingleButton = false;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMessage(int messageId) {
            // getText keeps any styling from the string resource, which is why the message is held
            // as a CharSequence.
            mMessage = mContext.getText(messageId);
            return this;
        }

        /**
         * Shows the positive button next to a cancel button. A null text shows "确定". The
         * listener gets (dialog, BUTTON_POSITIVE); the dialog is dismissed after it.
         */
        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            mSingleButton = false;
            return this;
        }

        /**
         * Shows only one button. A null text shows "确定"; a null listener only dismisses.
         */
        public Builder setSingleButton(String text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            mSingleButton = true;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(mContext, R.style.Dialog);
            View layout = LayoutInflater.from(mContext).inflate(R.layout.layout_custom_dialog, null);

            TextView message = (TextView) layout.findViewById(R.id.custom_dialog_message);
            // A null or empty message hides the text view instead of leaving blank space.
            if (TextUtils.isEmpty(mMessage)) {
                message.setVisibility(View.GONE);
            } else {
                message.setText(mMessage);
            }

            Button positive = (Button) layout.findViewById(R.id.custom_dialog_positive);
            positive.setText(mPositiveText != null ? mPositiveText : DEFAULT_POSITIVE_TEXT);
            // Copied to a final local so the click handler uses the listener held at create()
            // time, unaffected by later builder calls.
            final DialogInterface.OnClickListener positiveListener = mPositiveListener;
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                }
            });

            Button negative = (Button) layout.findViewById(R.id.custom_dialog_negative);
            View divider = layout.findViewById(R.id.custom_dialog_button_divider);
            if (mSingleButton) {
                negative.setVisibility(View.GONE);
                // The divider is hidden along with the cancel button, so no stray line is left
                // beside the single button.
                divider.setVisibility(View.GONE);
            } else {
                negative.setText(DEFAULT_NEGATIVE_TEXT);
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // cancel rather than dismiss, so an OnCancelListener set on the dialog
                        // also runs as it closes.
                        dialog.cancel();
                    }
                });
            }

            dialog.setContentView(layout);
            // Only outside touches are blocked; the back key can still cancel, since the dialog
            // stays cancelable.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
