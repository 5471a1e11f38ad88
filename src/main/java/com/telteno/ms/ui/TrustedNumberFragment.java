/*
 * Fragment that edits a stored email address. On resume it prefills the field from
 * ApplicationSettings, or from the first device account whose name is an email. Each edit is
 * validated to show or hide an error line. On pause it writes the text back to settings when
 * saveToDb is set, the value is valid and the key is editable. saveToDb survives recreation
 * through the saved-instance bundle, and editorType from the launching intent decides whether an
 * address matching a device account is flagged.
 */
package com.telteno.ms.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telteno.ms.settings.ApplicationSettings;

import java.util.regex.Pattern;

public class TrustedNumberFragment extends Fragment
        implements View.OnClickListener
{

    private final Handler handler = new Handler();
    /**
     * Restored from the saved state in onCreate; it defaults to false, in which case onPause
     * writes nothing.
     */
    boolean saveToDb;
    private TextView errorView;
    EditText emailField;
    /**
     * Read from the intent extra in onCreate and set to 502 when the extra is absent; the value
     * 501 enables the own-account warning in showEmailError.
     */
    private int editorType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_trusted_number, container, false);
        errorView = (TextView)root.findViewById(R.id.error_message);
        emailField = (EditText)root.findViewById(R.id.edit_email);
        emailField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showEmailError(s.toString());
            }
        });
        emailField.setOnClickListener(this);
        // A non-editable key makes the field non-focusable, so taps reach onClick, which shows the
        // not-authorized toast.
        if (!ApplicationSettings.isBatchEditing().isEditable(ApplicationSettings.Key.EMAIL_ADDRESS)) {
            emailField.setFocusable(false);
        }
        return root;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            saveToDb = savedInstanceState.getBoolean("tnf.save_to_db");
        }
        editorType = getActivity().getIntent().getIntExtra("extra_editor_type", 502);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("tnf.save_to_db", saveToDb);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.edit_email) {
            if (!ApplicationSettings.isBatchEditing().isEditable(ApplicationSettings.Key.EMAIL_ADDRESS)) {
                Toast.makeText(getActivity(), R.string.extended_status_str_fmp_not_authorized, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Prefill the email field from the settings or from the device accounts.
        final Activity activity = getActivity();
        if(activity != null)
        {
            final boolean requestEmailPrefill = activity.getIntent().getBooleanExtra("extra_editor_prefill_email_address", false);
            String email = ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.EMAIL_ADDRESS);
            // && binds tighter than ||. A missing value always triggers the account lookup, while
            // an empty stored value does so only when the intent asks for prefill.
            if (email == null || requestEmailPrefill && email.isEmpty()) {
                // No stored email, or prefill is requested and the stored email is empty: use the first account name that is an email address.
                final Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
                final Account[] accounts = AccountManager.get(getActivity()).getAccounts();
                // Cleared before the search so that an empty stored value is not kept when no
                // account name is an email.
                email = null;
                for (final Account account : accounts) {
                    if (emailPattern.matcher(account.name).matches()) {
                        email = account.name;
                        break;
                    }
                }
            }
            if (email != null)
            {
                // Validates before setText; setText also fires the watcher, which validates the
                // same text again.
                showEmailError(email);
                emailField.setText(email);
            }
        }
    }

    @Override
    public void onPause()
    {
        handler.removeCallbacksAndMessages(null);

        if (saveToDb) {
            final String email = emailField.getText().toString();
            final ApplicationSettings settings = ApplicationSettings.isBatchEditing();
            // An empty field counts as valid, so saving it stores an empty address; an invalid
            // address leaves the stored value unchanged.
            final boolean emailValid = email.equals("") || Patterns.EMAIL_ADDRESS.matcher(email).matches();
            if (emailValid && settings.isEditable(ApplicationSettings.Key.EMAIL_ADDRESS))
            {
                // Save email only when it is valid
                settings.putString(ApplicationSettings.Key.EMAIL_ADDRESS, email);
            }
        }
        super.onPause();
    }

    private void showEmailError(String text) {
        // String.matches needs the whole text to fit the pattern, as matcher().matches() does in
        // onPause.
        boolean enable = text.matches(Patterns.EMAIL_ADDRESS.pattern())
                || (text.equals(""));

        int errorMessageResId = 0;
        if(!enable)
        {
            errorMessageResId = R.string.proximity_settings_invalid_email;
        }
        else
        {
            // An empty field still shows the empty-email message, even though onPause accepts it
            // for saving.
            if(text.equals("")) {
                errorMessageResId = R.string.proximity_settings_invalid_empty_email;
            }
            else if(editorType == 501 && isAccountEmail(getActivity(), text))
            {
                errorMessageResId = R.string.extended_status_str_ba_non_telteno_server_tells_own_email;
            }
        }

        // The message text is replaced only when there is one; otherwise the view is just hidden.
        if(errorMessageResId != 0)
        {
            errorView.setText(this.getString(errorMessageResId));
        }
        errorView.setVisibility(errorMessageResId == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Compares case-insensitively, and only against account names that themselves match the email
     * pattern; with no accounts it returns false.
     */
    static boolean isAccountEmail(final Context context, final String email)
    {
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
        final Account[] accounts = AccountManager.get(context).getAccounts();
        boolean inAccountList = false;
        for (final Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                if (account.name.equalsIgnoreCase(email)) {
                    inAccountList = true;
                    break;
                }
            }
        }
        return inAccountList;
    }

}
