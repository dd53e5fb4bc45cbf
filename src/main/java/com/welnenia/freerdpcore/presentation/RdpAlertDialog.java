/*
 * Shows a modal dialog that cannot be cancelled, and builds its look from a numeric box type. The
 * box type picks one of four title bars, either the message area or a credential form, and either
 * one middle button or a left/right pair. Title, message and button text come from resource ids,
 * where -1 means none, or else from strings the setters stored. Setters called before onCreate
 * only store values, and onCreate applies them; called after it, they write straight into the
 * views it found. Each button runs its listener first and then dismisses the dialog, so a listener
 * can still read the typed credentials through the getters.
 */
package com.welnenia.freerdpcore.presentation;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symbol.remotedesktop.R;

public class RdpAlertDialog extends Dialog
{
    /**
     * Both left and middle buttons call primaryListener, and the right button calls
     * secondaryListener; a null listener just means the click only dismisses the dialog.
     */
    private View.OnClickListener primaryListener;
    private View.OnClickListener secondaryListener;
    
    /**
     * -1 is the "no resource" marker checked throughout onCreate; a real id always wins over the
     * matching string field.
     */
    private int titleResId = -1;
    private int messageResId = -1;
    private int line2ResId = -1;
    private int primaryButtonResId = -1;
    private int secondaryButtonResId = -1;
    
    /**
     * Fallback strings for when no resource id is given; an empty string counts as not set and
     * makes onCreate hide or leave the matching view.
     */
    private String titleText = "";
    private String messageText = "";
    private String buttonText = "";
    private String usernameText = "";
    private String passwordText = "";
    private String domainText = "";
    private String adminPasswordText = "";
    
    /**
     * These stay null until onCreate runs, and the setters test them to decide whether to update a
     * live view or only store the value.
     */
    private TextView titleView = null;
    private TextView messageView = null;
    private Button middleButton = null;
    private EditText usernameField = null;
    private EditText passwordField = null;
    private EditText domainField = null;
    private EditText adminPasswordField = null;
    
    /**
     * When true, onCreate shows the left/right button pair instead of the single middle button;
     * only box types 6, 9 and 10 set it.
     */
    private boolean twoButtons = false;
    private boolean suppressTitle = false;
    /**
     * Picks the title bar and body in onCreate: 1 and 4 info bar, 2 error bar, 3 logout bar, 0 the
     * alert bar, 4 the password form, 5 the admin password form.
     */
    private int variant;

    public RdpAlertDialog(Context ctx, int boxType, int titleResId, int messageResId, int line2ResId, int primaryLabelId, int secondaryLabelId,
                          View.OnClickListener primary, View.OnClickListener secondary)
    {
        super(ctx, R.style.AlertDialog_AppCompat);
        this.titleResId = titleResId;
        this.messageResId = messageResId;
        this.line2ResId = line2ResId;
        this.primaryButtonResId = primaryLabelId;
        this.primaryListener = primary;
        this.secondaryButtonResId = secondaryLabelId;
        this.secondaryListener = secondary;
        // Maps box type to look, e.g. type 9 gives variant 4 with two buttons, type 5 gives
        // variant 3 with one button, and any unlisted type such as 3 or 4 gives variant 2.
        switch (boxType)
        {
            case 0:
            case 7:
            case 8:
                variant = 0;
                break;
            case 1:
            case 2:
                variant = 1;
                break;
            case 5:
                variant = 3;
                break;
            case 6:
                twoButtons = true;
                variant = 3;
                break;
            case 9:
                twoButtons = true;
                variant = 4;
                break;
            case 10:
                twoButtons = true;
                variant = 5;
                break;
            default:
                variant = 2;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.erdpalertdialog);
        // The window background is made transparent so only the layout's own drawing shows around
        // the dialog.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        getWindow().setType(WindowManager.LayoutParams.LAST_APPLICATION_WINDOW);
        // With both cancel paths off, only a button click closes the dialog, so a listener always
        // runs before it goes away.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        titleView = findViewById(R.id.alert_title);
        messageView = findViewById(R.id.alert_line1);
        middleButton = findViewById(R.id.alert_btn_middle);
        usernameField = findViewById(R.id.editTextUsername);
        passwordField = findViewById(R.id.editTextPassword);
        domainField = findViewById(R.id.editTextDomain);
        adminPasswordField = findViewById(R.id.editTextAdminPassword);
        
        ((LinearLayout)findViewById(R.id.alert_layout)).setVisibility(View.VISIBLE);
        
        ((LinearLayout)findViewById(R.id.alert_password_layout)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.alert_admin_password_layout)).setVisibility(View.GONE);
        
        // The message layout starts visible and both credential forms hidden; only variants 4 and
        // 5 below swap them. suppressTitle hides every title bar and skips title text entirely.
        if (suppressTitle)
        {
            ((LinearLayout)findViewById(R.id.alert_title_bar)).setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.info_title_bar)).setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.error_title_bar)).setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.logout_title_bar)).setVisibility(View.GONE);
        }
        else
        {
            // Each case shows exactly one title bar and hides the other three, then fills its
            // title the same way.
            switch (variant)
            {
                case 1:
                    ((LinearLayout)findViewById(R.id.alert_title_bar)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.info_title_bar)).setVisibility(View.VISIBLE);
                    ((LinearLayout)findViewById(R.id.error_title_bar)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.logout_title_bar)).setVisibility(View.GONE);
                    // Title order: resource id first, then titleText, and with neither the bar
                    // itself is hidden, e.g. id -1 and empty text leaves no title bar at all.
                    if (titleResId != -1)
                        ((TextView)findViewById(R.id.info_title)).setText(titleResId);
                    else if (titleText.length() == 0)
                        findViewById(R.id.info_title_bar).setVisibility(View.GONE);
                    else
                        ((TextView)findViewById(R.id.info_title)).setText(titleText);
                    break;
                case 2:
                    ((LinearLayout)findViewById(R.id.alert_title_bar)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.info_title_bar)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.error_title_bar)).setVisibility(View.VISIBLE);
                    ((LinearLayout)findViewById(R.id.logout_title_bar)).setVisibility(View.GONE);
                    if (titleResId != -1)
                        ((TextView)findViewById(R.id.error_title)).setText(titleResId);
                    else if (titleText.length() == 0)
                        findViewById(R.id.error_title_bar).setVisibility(View.GONE);
                    else
                        ((TextView)findViewById(R.id.error_title)).setText(titleText);
                    break;
                case 3:
                    ((LinearLayout)findViewById(R.id.alert_title_bar)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.info_title_bar)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.error_title_bar)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.logout_title_bar)).setVisibility(View.VISIBLE);
                    if (titleResId != -1)
                        ((TextView)findViewById(R.id.logout_title)).setText(titleResId);
                    else if (titleText.length() == 0)
                        findViewById(R.id.logout_title_bar).setVisibility(View.GONE);
                    else
                        ((TextView)findViewById(R.id.logout_title)).setText(titleText);
                    break;
                // Password variant: info title bar, with the message layout replaced by the
                // user/password/domain form.
                case 4:
                    ((LinearLayout)findViewById(R.id.alert_title_bar)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.info_title_bar)).setVisibility(View.VISIBLE);
                    ((LinearLayout)findViewById(R.id.error_title_bar)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.logout_title_bar)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.alert_layout)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.alert_password_layout)).setVisibility(View.VISIBLE);
                    if (titleResId != -1)
                        ((TextView)findViewById(R.id.info_title)).setText(titleResId);
                    else if (titleText.length() == 0)
                        findViewById(R.id.info_title_bar).setVisibility(View.GONE);
                    else
                        ((TextView)findViewById(R.id.info_title)).setText(titleText);
                    break;
                // Admin password variant: info title bar, with the message layout replaced by the
                // admin password form.
                case 5:
                    ((LinearLayout)findViewById(R.id.alert_title_bar)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.info_title_bar)).setVisibility(View.VISIBLE);
                    ((LinearLayout)findViewById(R.id.error_title_bar)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.logout_title_bar)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.alert_layout)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.alert_admin_password_layout)).setVisibility(View.VISIBLE);
                    if (titleResId != -1)
                        ((TextView)findViewById(R.id.info_title)).setText(titleResId);
                    else if (titleText.length() == 0)
                        findViewById(R.id.info_title_bar).setVisibility(View.GONE);
                    else
                        ((TextView)findViewById(R.id.info_title)).setText(titleText);
                    break;
                // Reached by variant 0 (box types 0, 7 and 8), which uses the alert title bar.
                default:
                    ((LinearLayout)findViewById(R.id.alert_title_bar)).setVisibility(View.VISIBLE);
                    ((LinearLayout)findViewById(R.id.info_title_bar)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.error_title_bar)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.logout_title_bar)).setVisibility(View.GONE);
                    if (titleResId != -1)
                        ((TextView)findViewById(R.id.alert_title)).setText(titleResId);
                    else if (titleText.length() == 0)
                        findViewById(R.id.alert_title_bar).setVisibility(View.GONE);
                    else
                        ((TextView)findViewById(R.id.alert_title)).setText(titleText);
                    break;
            }
        }        
        // A message set by setMessage before onCreate lands in messageText; with no id and no text
        // the message line is hidden.
        if (messageResId != -1)
            messageView.setText(messageResId);
        else if (messageText.length() != 0)
            messageView.setText(messageText);
        else
            messageView.setVisibility(View.GONE);
        
        // The second line only comes from a resource id, and is hidden when it is -1.
        if (line2ResId != -1)
            ((TextView)findViewById(R.id.alert_line2)).setText(line2ResId);
        else
            ((TextView)findViewById(R.id.alert_line2)).setVisibility(View.GONE);
        
        // Only non-empty stored values are written, so an empty string leaves whatever the layout
        // put in the field.
        if (usernameText.length() != 0)
            usernameField.setText(usernameText);
        if (passwordText.length() != 0)
            passwordField.setText(passwordText);
        if (domainText.length() != 0)
            domainField.setText(domainText);
        if (adminPasswordText.length() != 0)
            adminPasswordField.setText(adminPasswordText);
        
        // In two-button mode the left button takes the primary label and listener, and the right
        // one the secondary.
        if (twoButtons)
        {
            ((LinearLayout)findViewById(R.id.alert_layout_two_btn)).setVisibility(View.VISIBLE);
            ((LinearLayout)findViewById(R.id.alert_layout_one_btn)).setVisibility(View.GONE);
            if (primaryButtonResId != -1)
                ((Button)findViewById(R.id.alert_btn_left)).setText(primaryButtonResId);
            else if (buttonText.length() != 0)
                ((Button)findViewById(R.id.alert_btn_left)).setText(buttonText);
            // With -1 the right button keeps the text from the layout, since there is no string
            // fallback for it.
            if (secondaryButtonResId != -1)
                ((Button)findViewById(R.id.alert_btn_right)).setText(secondaryButtonResId);
            ((Button)findViewById(R.id.alert_btn_left)).setOnClickListener(v -> RdpAlertDialog.this.onPrimaryClick(v));
            ((Button)findViewById(R.id.alert_btn_right)).setOnClickListener(v -> RdpAlertDialog.this.onSecondaryClick(v));
        }
        else
        {
            ((LinearLayout)findViewById(R.id.alert_layout_two_btn)).setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.alert_layout_one_btn)).setVisibility(View.VISIBLE);
            // The middle button is the primary action in one-button mode; with neither id nor text
            // its layout label stays.
            if (primaryButtonResId != -1)
                middleButton.setText(primaryButtonResId);
            else if (buttonText.length() != 0)
                middleButton.setText(buttonText);
            ((Button)findViewById(R.id.alert_btn_middle)).setOnClickListener(v -> RdpAlertDialog.this.onSingleButtonClick(v));
        }
    }

    /**
     * The listener runs before dismiss, so it can still read the fields through the getters.
     */
    private void onPrimaryClick(View v)
    {
        if (primaryListener != null)
            primaryListener.onClick(v);
        dismiss();
    }
    
    private void onSecondaryClick(View v)
    {
        if (secondaryListener != null)
            secondaryListener.onClick(v);
        dismiss();
    }
    
    private void onSingleButtonClick(View v)
    {
        if (primaryListener != null)
            primaryListener.onClick(v);
        dismiss();
    }
    
    /**
     * These getters read the views found in onCreate, so calling them earlier throws a
     * NullPointerException.
     */
    public String getAdminPassword()
    {
        return adminPasswordField.getText().toString();
    }

    public String getDomain()
    {
        return domainField.getText().toString();
    }

    public String getPassword()
    {
        return passwordField.getText().toString();
    }

    public String getUsername()
    {
        return usernameField.getText().toString();
    }
    
    /**
     * Before onCreate the text is kept for onCreate to apply; afterwards it is shown at once, and
     * the line is made visible again in case onCreate hid it for being empty.
     */
    public void setMessage(String message)
    {
        if (messageView != null)
        {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
        else
            messageText = message;
    }
    
    /**
     * middleButton being non-null is the sign that onCreate has run; in two-button mode the text
     * goes to the left button instead. The listener is always replaced, whether or not the views
     * exist yet.
     */
    public void setMiddleButton(String text, View.OnClickListener action)
    {
        if (middleButton != null)
            ((Button)findViewById(twoButtons ? R.id.alert_btn_left : R.id.alert_btn_middle)).setText(text);
        else
            buttonText = text;
        primaryListener = action;
    }

    /**
     * Values are written to the fields when they exist and are always stored too. Arguments must
     * not be null before onCreate, since onCreate calls length() on the stored copies.
     */
    public void setCredentials(String user, String pass, String domain)
    {
        if (usernameField != null)
            usernameField.setText(user);
        usernameText = user;

        if (passwordField != null)
            passwordField.setText(pass);
        passwordText = pass;

        if (domainField != null)
            domainField.setText(domain);
        domainText = domain;
    }
}
