/*
 * Collects one text answer for an input alert, choosing between a plain field, a masked field or
 * four octet fields based on mUAPd's input type and echo type. onCreate inflates all three layouts
 * once and keeps their views; it detaches the plain and masked labels and fields from their
 * inflated parents so they can be added to the dialog's root layout. Each setup first resets a
 * reused field's text, hint, input type and, for the masked field, transformation to the values
 * recorded at inflation, then applies settings for its type. The positive button reads the field
 * chosen by matching type checks and reports it to mService, and the negative button reports
 * CANCEL.
 */
package com.teltario.dm.mmi.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.dm.DMService;
import com.teltario.dm.R;
import com.teltario.dm.exception.UnsupportdTypeException;
import com.teltario.dm.util.DMLog;

public class AlertInputDialog extends DMDialog {

    /**
     * Masked widgets, plus the input type and transformation the field had when inflated.
     * clearEditTextState uses the recorded values to undo changes made for a previous type.
     */
    private TextView mMaskedLabel;
    private EditText mMaskedInputField;
    private int INPUT_PASSWD_FIELD_DEFAULT_INPUT_TYPE;
    private TransformationMethod mDefaultTransforMethod;

    /**
     * Plain widgets and the plain field's inflated input type. The octet fields are also reset to
     * this type.
     */
    private TextView mPlainLabel;
    private EditText mPlainInputField;
    private int INPUT_PLAIN_FIELD_DEFAULT_INPUT_TYPE;

    /**
     * Table holding four octet fields. They are filled and read in index order 0 to 3 to form a
     * dotted address.
     */
    private TableLayout mInputIPTableLayout;
    private EditText[] mInputIPField;

    public AlertInputDialog() {

    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {

        LayoutInflater factory = LayoutInflater.from(this);

        // The label and field are taken out of their inflated parent because a view that already
        // has a parent cannot be added to another layout.
        final LinearLayout passwordLayout = (LinearLayout) factory.inflate(R.layout.alert_input_dialog_echo_password, null);
        mMaskedLabel = (TextView) passwordLayout.findViewById(R.id.password_label);
        mMaskedInputField = (EditText) passwordLayout.findViewById(R.id.password_input_field);
        // Recorded before any setup changes the field, so these are the values from the layout
        // itself.
        INPUT_PASSWD_FIELD_DEFAULT_INPUT_TYPE = mMaskedInputField.getInputType();
        mDefaultTransforMethod = mMaskedInputField.getTransformationMethod();
        passwordLayout.removeAllViews();

        final LinearLayout plainLayout = (LinearLayout) factory.inflate(R.layout.alert_input_dialog_echo_plain, null);
        mPlainLabel = (TextView) plainLayout.findViewById(R.id.input_label);
        mPlainInputField = (EditText) plainLayout.findViewById(R.id.plain_input_field);
        INPUT_PLAIN_FIELD_DEFAULT_INPUT_TYPE = mPlainInputField.getInputType();
        plainLayout.removeAllViews();

        mInputIPTableLayout = (TableLayout) factory.inflate(R.layout.alert_input_ip_dialog, null);
        mInputIPField = new EditText[4];
        mInputIPField[0] = (EditText) mInputIPTableLayout.findViewById(R.id.ip_input_field_1);
        mInputIPField[1] = (EditText) mInputIPTableLayout.findViewById(R.id.ip_input_field_2);
        mInputIPField[2] = (EditText) mInputIPTableLayout.findViewById(R.id.ip_input_field_3);
        mInputIPField[3] = (EditText) mInputIPTableLayout.findViewById(R.id.ip_input_field_4);

        // Every view is created before super.onCreate, so all of them exist before
        // customSetupDialog can use them.
        super.onCreate(pSavedInstanceState);

    }

    @Override
    void customSetupDialog() {

        mAlertParams.mNegativeButtonListener = this;
        mAlertParams.mNegativeButtonText = getText(R.string.no);
        mAlertParams.mTitle = mUAPd.mDialogContent;

        // Each setup inflates a new root layout, but the fields placed in it are the same
        // instances created in onCreate.
        final LinearLayout rootLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(
                R.layout.alert_input_dialog_root_layout, null);

        rootLayoutSetting(rootLayout);

        mAlertParams.mView = rootLayout;
    }

    /**
     * Cases: ALPHANUMERIC or UNDEFINED input with PLAIN or UNDEFINED echo shows the plain field
     * with a generic hint; with any other echo it shows the masked field at its inflated type.
     * NUMERIC and PHONE use the same split on echo but also set a number or phone keyboard.
     * IP_ADDRESS ignores echo and shows the four octet fields. Any other input type leaves the
     * root empty.
     */
    private void rootLayoutSetting(LinearLayout pRootLayout) {

        LinearLayout.LayoutParams linPara;
        TextView inputIPLabel;

        // Drops any children the inflated root came with, so it holds only the views added below.
        pRootLayout.removeAllViews();

        if ("ALPHANUMERIC".equals(mUAPd.mInputType) || "UNDEFINED".equals(mUAPd.mInputType)) {

            if ("PLAIN".equals(mUAPd.mEchoType) || "UNDEFINED".equals(mUAPd.mEchoType)) {

                echoPlainUISetup(pRootLayout);
                mPlainInputField.setHint(R.string.ui_alert_input_hint);

            } else {

                echoMaskedUISetup(pRootLayout);
            }
            
        } else if ("NUMERIC".equals(mUAPd.mInputType)) {

            if ("PLAIN".equals(mUAPd.mEchoType) || "UNDEFINED".equals(mUAPd.mEchoType)) {

                echoPlainUISetup(pRootLayout);
                mPlainInputField.setHint(R.string.ui_alert_input_numeric_hint);
                // The signed and decimal flags also allow a leading minus sign and a decimal
                // point, not just digits.
                mPlainInputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            } else {

                echoMaskedUISetup(pRootLayout);
                mMaskedInputField.setHint(R.string.ui_alert_input_numeric_hint);
                mMaskedInputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Password hiding is reapplied after setInputType because changing the input type
                // can reset the field's transformation.
                mMaskedInputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        } else if ("PHONE".equals(mUAPd.mInputType)) {

            if ("PLAIN".equals(mUAPd.mEchoType) || "UNDEFINED".equals(mUAPd.mEchoType)) {

                echoPlainUISetup(pRootLayout);
                mPlainInputField.setHint(R.string.ui_alert_input_phone_number_hint);
                mPlainInputField.setInputType(InputType.TYPE_CLASS_PHONE);

            } else {

                echoMaskedUISetup(pRootLayout);
                mMaskedInputField.setHint(R.string.ui_alert_input_phone_number_hint);
                mMaskedInputField.setInputType(InputType.TYPE_CLASS_PHONE);
                mMaskedInputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        } else if ("IP_ADDRESS".equals(mUAPd.mInputType)) {

            for (EditText edit : mInputIPField) {
                // Puts the field back to empty text and hint and the plain default type before
                // this loop sets its filter and type.
                clearEditTextState(edit, false);

                // This array replaces every earlier filter on the field. The filter keeps each
                // octet to three characters and rejects any edit whose result would be above 255
                // or would not parse as an integer.
                edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) {
                    private int mMax = 3;
                    
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                            int dend) {
                        
                        // keep is the room left for new text: the maximum minus the characters
                        // that stay. Example: dest "12" with one character selected for
                        // replacement gives 3 - (2 - 1) = 2.
                        final int keep = mMax - (dest.length() - (dend - dstart));
                        CharSequence result = null;

                        // Field already full, so nothing is inserted.
                        if (keep <= 0) {
                            
                            result = "";

                        } else {
                            
                            // Source longer than the room left is truncated to keep characters.
                            if (keep < end - start) {
                                result = source.subSequence(start, start + keep);
                            }

                            // The range check reads the field as it will be after the edit,
                            // wherever the text goes. Example: dest "3" plus "00" gives 300, above
                            // 255, so the input is dropped and the field keeps "3".
                            String after = dest.subSequence(0, dstart).toString()
                                    + (result == null ? source.subSequence(start, end) : result)
                                    + dest.subSequence(dend, dest.length());
                            try {
                                // An edit that leaves the field empty is accepted without parsing.
                                if (after.length() > 0 && Integer.parseInt(after) > 255) {
                                    Toast.makeText(AlertInputDialog.this.mContext, "Please input a value between 0 and 255.",
                                            Toast.LENGTH_LONG).show();

                                    // Returning empty rejects the whole insertion, not just the
                                    // excess, and the toast appears for each rejected edit.
                                    return "";
                                }

                            } catch (NumberFormatException e) {
                                // Non-digit input is dropped the same way.
                                return "";
                            }
                        }

                        // Null tells the framework to accept the source unchanged. A non-null
                        // result is inserted in place of the source, which here means the
                        // truncated text.
                        return result;
                    }
                } });

                // Width is set in pixels.
                edit.setWidth(50);

                // The number class gives a digit keyboard without sign or decimal flags; the
                // filter above still enforces the 0 to 255 range.
                edit.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            linPara = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            linPara.setMargins(20, 0, 20, 0);
            inputIPLabel = new TextView(mContext);
            inputIPLabel.setText("Input a IP address");
            inputIPLabel.setGravity(Gravity.LEFT);
            pRootLayout.addView(inputIPLabel, linPara);

            linPara.setMargins(20, 5, 20, 0);
            pRootLayout.addView(mInputIPTableLayout, linPara);
        }
    }

    /**
     * Resets the plain field, adds its label and field to the layout, and fills in mDefaultInput
     * when one is given. Callers set the hint and input type afterwards because this reset clears
     * them.
     */
    private void echoPlainUISetup(LinearLayout pLayout) {

        clearEditTextState(mPlainInputField, false);
        pLayout.addView(mPlainLabel);
        pLayout.addView(mPlainInputField);
        if (mUAPd.mDefaultInput != null) {

            mPlainInputField.setText(mUAPd.mDefaultInput);
        }
    }

    /**
     * Same as the plain path, but for the masked field. Its reset also restores the inflated
     * transformation, so a password transformation applied for an earlier type does not carry
     * over.
     */
    private void echoMaskedUISetup(LinearLayout pLayout) {

        clearEditTextState(mMaskedInputField, true);
        pLayout.addView(mMaskedLabel);
        pLayout.addView(mMaskedInputField);
        if (mUAPd.mDefaultInput != null) {

            mMaskedInputField.setText(mUAPd.mDefaultInput);
        }
    }
    
    /**
     * Clears the text and hint, then restores the input type recorded in onCreate. The
     * transformation is restored only for the masked field; the plain and octet fields keep
     * whatever transformation they have.
     */
    private void clearEditTextState(EditText pEditText, boolean pIsPasswd) {
        
        pEditText.setText("");
        pEditText.setHint("");
        if (pIsPasswd) {
            
            pEditText.setInputType(INPUT_PASSWD_FIELD_DEFAULT_INPUT_TYPE);
            pEditText.setTransformationMethod(mDefaultTransforMethod);
            
        } else {
            pEditText.setInputType(INPUT_PLAIN_FIELD_DEFAULT_INPUT_TYPE);
        }
    }

    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {
        
        switch (pWhich) {
        
            case DialogInterface.BUTTON_POSITIVE :
                
                pDialog.dismiss();
                // Both buttons dismiss the dialog and stop mTimer before reporting. The field
                // views are still held here, so their text can be read afterwards.
                mTimer.cancelTimer();
                
                try {
                    
                    // UNDEFINED echo counts as plain. Echo values other than these three were
                    // shown masked, but here they throw, and the catch below sends no result.
                    // An IP address is always read from its four fields, which show it whatever the echo.
                    if ("PLAIN".equals(mUAPd.mEchoType) || "UNDEFINED".equals(mUAPd.mEchoType) || "IP_ADDRESS".equals(mUAPd.mInputType)) {
                        
                        if ("IP_ADDRESS".equals(mUAPd.mInputType)) {
                            
                            String inputRslt = "";
                            for (EditText edit : mInputIPField) {
                                
                                // Joins the four fields with dots and then drops the trailing dot.
                                // Example: 192, 168, empty, 1 builds "192.168..1." and sends
                                // "192.168..1"; empty fields are not rejected.
                                inputRslt += edit.getText() + ".";
                            }
                            
                            inputRslt = inputRslt.substring(0, inputRslt.length() - 1);
                            DMLog.logD(this, "input result: " + inputRslt, true);
                            
                            if (mService != null) {
                                
                                mService.notifyUIAlertDialogResult(DMService.UIAlertResult.INPUT.ordinal(), -1, false, inputRslt);
                            }
                            
                        } else {
                            
                            // mPlainInputField is assigned in onCreate. The else branch only logs,
                            // and no result is sent.
                            if (mPlainInputField != null) {
                                
                                DMLog.logD(this, mPlainInputField.getText().toString(), true);
                                
                                if (mService != null) {
                                    
                                    mService.notifyUIAlertDialogResult(DMService.UIAlertResult.INPUT.ordinal(), -1, false,
                                            mPlainInputField.getText().toString());
                                }
                                
                            } else {
                                
                                DMLog.logHighlightE(this, "mDialog.findViewById(plain_input_field) return null");
                            }
                        }
                        
                    } else if ("MASKED".equals(mUAPd.mEchoType)) {
                        
                        // As in the plain branch, a null field only logs, and no result reaches
                        // mService.
                        if (mMaskedInputField != null) {
                            
                            DMLog.logD(this, mMaskedInputField.getText().toString(), true);
                            
                            if (mService != null) {
                                
                                mService.notifyUIAlertDialogResult(DMService.UIAlertResult.INPUT.ordinal(), -1, false,
                                        mMaskedInputField.getText().toString());
                            }
                            
                        } else {
                            DMLog.logHighlightE(this, "mDialog.findViewById(password_input_field) return null");
                        }
                        
                    } else {
                        
                        throw new UnsupportdTypeException("Some echoType of \"Input UI_Alert Command\" not be proccessed.");
                    }
                    
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                    
                } catch (UnsupportdTypeException ex) {
                    ex.printStackTrace();
                }
                
                break;
                
            // Cancel sends a CANCEL result with a null value whatever the input type.
            case DialogInterface.BUTTON_NEGATIVE :
                pDialog.dismiss();
                mTimer.cancelTimer();
                
                try {
                    if (mService != null)
                        mService.notifyUIAlertDialogResult(DMService.UIAlertResult.CANCEL.ordinal(), -1, false,
                                null);
                    
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
                break;
                
            default:
                break;
                
        }
    }
}
