/*
 * Shows the security code change screen. It fills the info message, then on the change button asks
 * the embedded SecurityCodeFragment to check the entered code. Only on success does it show a
 * toast, return RESULT_OK and finish.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.tracking.TrackableActivity;

/*
 * Change/Setup security code activity.
 */
public class SecurityCodeChangeActivity extends TrackableActivity implements
        View.OnClickListener {

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.lockOrientationForTablet(this);

        setContentView(R.layout.activity_security_code_change);

        TextView textView = (TextView) findViewById(R.id.txt_securitycode_change_message);
        if(textView != null){
            // The number 5 is passed as the format argument of the info string.
            textView.setText(getString(R.string.txt_securitycode_change_info, 5));
        }

        findViewById(R.id.btn_change).setOnClickListener(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        SecurityCodeFragment codeFragment =
                (SecurityCodeFragment) getSupportFragmentManager().findFragmentById(R.id.securitycode_fragment);

        // On failure the fragment has already shown its error or moved focus, so the activity
        // stays open for another try.
        if(codeFragment.validateCode()){
            Toast.makeText(this, R.string.txt_secode_changing, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }
    }

    /** {@inheritDoc} */
	@Override
	public final String getScreenName() {
		return "security_code_change_activity";
	}
}
