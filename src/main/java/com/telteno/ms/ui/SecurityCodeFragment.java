/*
 * Holds the code and confirmation fields of the security code screen. The hosting activity calls
 * validateCode, which checks both entries through PasswordValidator. On failure it writes the
 * error into the activity's txt_securitycode_change_message view, so the host layout must contain
 * that view.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.scan.PasswordValidator;

public class SecurityCodeFragment extends Fragment {
    private EditText confirmField;
    private EditText codeField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_securitycode, container,
                false);

        codeField = (EditText) view.findViewById(R.id.txt_password);
        confirmField = (EditText) view.findViewById(R.id.txt_confirm);

        codeField.setTypeface(Typeface.DEFAULT);
        confirmField.setTypeface(Typeface.DEFAULT);

        return view;
    }

    public final boolean validateCode() {
        String password = codeField.getText().toString();
        String confirmPassword = confirmField.getText().toString();

        // A filled code with an empty confirmation only moves focus to the confirmation field and
        // returns false, without any error text.
        boolean notMatching = password.length() > 0 && confirmPassword.length() == 0;

        if (notMatching) {
            confirmField.requestFocus();
        } else {
            // requireContext throws IllegalStateException when the fragment is not attached, so
            // validation stops before it reaches the activity.
            requireContext();

            int validationFlag = PasswordValidator.validatePassword(password, confirmPassword);
            
            // A result of 0 means the code is accepted. Any other value is passed to showError,
            // where setText uses it as a string resource id.
            if (validationFlag == 0) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                return true;
            } else {
                showError(validationFlag);
            }
        }

        return false;
    }

    private void showError(int messageId) {
        TextView messageView = (TextView) getActivity().findViewById(
                R.id.txt_securitycode_change_message);
        messageView.setTextColor(Color.RED);
        messageView.setText(messageId);
        codeField.requestFocus();
        // Only the confirmation is cleared, so it must be typed again, while focus returns to the
        // code field.
        confirmField.setText("");

        if (!isViewFullyVisible(messageView)) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * getLocalVisibleRect gives the visible part in the view's own coordinates. For example, a
     * 40px-high view whose visible rect has top 10 and height 30 counts as partly hidden.
     */
    private static boolean isViewFullyVisible(View v) {
        Rect rect = new Rect();
        v.getLocalVisibleRect(rect);
        return rect.top >= 0 && rect.height() >= v.getHeight();
    }
}
