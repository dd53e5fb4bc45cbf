package com.symbol.remotedesktop.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.symbol.remotedesktop.GlobalApp;
import com.symbol.remotedesktop.R;

public class EulaActivity extends AppCompatActivity {

    private AppCompatTextView nextView;
    private ImageView arrowView;

    /**
     * Stores that the EULA need not be shown again and closes the EULA activity
     */
    private void declineEula() {
        // The same "zebra_erdp" file and "show_eula" key are read by SessionSelectionActivity;
        // writing false stops the EULA from being started again on later launches.
        SharedPreferences prefs = getSharedPreferences("zebra_erdp", MODE_PRIVATE);
        // commit() writes synchronously, so the flag is stored before finish() returns control to
        // the caller, which checks it again in its onStart.
        prefs.edit().putBoolean("show_eula", false).commit();
        // RESULT_CANCELED is returned even though the user has agreed; the caller only finishes
        // itself on RESULT_OK.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Sets up the appearance of the EULA activity
     */
    private void setUpViews() {

        // When true, the EULA is shown read only from the menu: the footer with the checkbox and
        // next controls is hidden and no listeners are set.
        boolean alreadyAccepted = getIntent().getBooleanExtra("already_accepted", false);

        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setTitle(getString(R.string.title_activity_eula_1));
            ab.setSubtitle(getString(R.string.title_activity_eula_2));
            ab.setElevation(0);
            ab.setDisplayHomeAsUpEnabled(alreadyAccepted);
        }

        if(alreadyAccepted) {
            LinearLayout llFooter = (LinearLayout) findViewById(R.id.llFooter);
            if(llFooter != null) {
                llFooter.setVisibility(View.GONE);
            }
            View divider = findViewById(R.id.divider);
            if(divider != null) {
                divider.setVisibility(View.GONE);
            }
        }else {
            // nextView and arrowView are only assigned in this branch, so updateNextState must not
            // run when alreadyAccepted is true.
            nextView = (AppCompatTextView) findViewById(R.id.tvNext);
            nextView.setOnClickListener((v -> { onNextClicked(v); }));

            arrowView = (ImageView) findViewById(R.id.ivArrowRight);
            arrowView.setOnClickListener((v -> { onArrowClicked(v); }));

            // The next controls start disabled until the agree checkbox is ticked.
            updateNextState(false);

            CheckBox chkAgree = (CheckBox) findViewById(R.id.chkAgree);
            if(chkAgree != null) {
                chkAgree.setOnCheckedChangeListener((b, checked) -> { onAgreeChanged(b, checked); });
            }
        }
        // The EULA page loads in both modes, after the footer has been set up.
        loadEula();
    }

    /**
     * Handles a click on the next text
     * @param v
     */
    private void onNextClicked(View v) {
        // Once the checkbox has enabled the next text, clicking it records the EULA as handled.
        declineEula();
    }

    /**
     * Handles a click on the next arrow
     * @param v
     */
    private void onArrowClicked(View v) {
        // Left in for the arrow click, but updateNextState always disables the arrow, so this is
        // not reached by a click.
        declineEula();
    }

    /**
     * Handles checkbox change.
     * I.e. activates or deactivates the next button
     * @param b
     * @param checked
     */
    private void onAgreeChanged(CompoundButton b, boolean checked) {
        updateNextState(checked);
    }

    /**
     * Handles permission error dismissal
     * Closes the activity with RESULT_OK
     * @param dialog
     * @param which
     */
    private void onErrorDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        // RESULT_OK makes SessionSelectionActivity finish as well, so refusing a permission leaves
        // the app.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Loads the EULA url in the web view
     */
    private void loadEula(){
        WebView wvEula = (WebView) findViewById(R.id.wvEula);
        if(wvEula != null) {
            wvEula.loadUrl(getString(R.string.eula_url));
        }
    }

    /**
     * Builds permission error alert dialog
     * @param reason - description of what permission was required
     */
    private void showPermissionDialog(String reason) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
            .setMessage(reason)
            .setNegativeButton(android.R.string.cancel, (d, w) -> { onErrorDismissed(d, w); });

        dialogBuilder.show();
    }

    /**
     * Activates or deactivates next button display according to enabled flag
     * @param enabled - true activates button, false deactivates button
     */
    private void updateNextState(boolean enabled) {

        nextView.setEnabled(enabled);
        // getColor(int) without a theme is the older Resources overload; aqua means enabled and
        // lightgray means disabled.
        nextView.setTextColor(getResources().getColor(enabled ? R.color.aqua : R.color.lightgray));

        // The arrow stays disabled; only its image follows the checkbox
        arrowView.setEnabled(false);
        arrowView.setImageResource((enabled ? R.drawable.chevron_right : R.drawable.chevron_right_disabled));
    }

    /**
     * EULA creation
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // View setup is left to onStart, which runs it only once the permissions are granted.
        setContentView(R.layout.activity_eula);
    }

    /**
     * Handles permissions requests result received.
     * Either sets up the EULA views or displays permission error dialog
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 1 matches the requestPermissions call in onStart. If any entry is not
        // granted, setup is skipped and the error dialog closes the activity.
        if (requestCode == 1) {
            for(int i = 0; i < permissions.length; ++i){
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    showPermissionDialog("You must grant the required permissions to continue.");
                    return;
                }
            }
        }
        // Reached when every permission was granted, or when the request code is a different one.
        GlobalApp.initialize();
        setUpViews();
    }

    /**
     * Requests the required permissions if missing, otherwise sets up the views
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Runtime permission checks exist only from API 23 (M); below that, permissions are
        // granted at install time and setup runs directly.
        int currVersion = Build.VERSION.SDK_INT;
        boolean canRun = true;
        if (currVersion >= Build.VERSION_CODES.M) {  // For android version >= 6.0
            if(this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                    this .checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                    this .checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED        ) {

                // Request all permissions upfront instead of one by one
                this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 1);
                // Setup is deferred to onRequestPermissionsResult so that views are not set up
                // twice.
                canRun = false;
            }
        }

        if(canRun) {
            GlobalApp.initialize();
            setUpViews();
        }
    }
}
