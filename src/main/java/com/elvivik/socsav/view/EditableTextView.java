/*
 * A compound view that shows a text value with a button that switches it into an editable field,
 * used here for an email address. A single flag, mIsInEditMode, drives which child is visible, the
 * button's icon and its accessibility text. Pressing the button in display mode enters edit mode.
 * Pressing it in edit mode validates the input, copies it to the display text, returns to display
 * mode and notifies the listener. Input that fails validation keeps the view in edit mode and
 * shows an error on the field.
 */
package com.elvivik.socsav.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.util.CustomFontUtil;

public class EditableTextView extends RelativeLayout {

    private final static int DRAWABLE_EDIT = R.drawable.ic_action_edit;
    private final static int DRAWABLE_SAVE = R.drawable.ic_action_save;

    /**
     * Receives this view's id with the saved text, so one listener can tell several instances
     * apart.
     */
    public interface OnEditableTextSavedListener {
        void onEditableTextSaved(int id, CharSequence newValue);
    }

    private TextView mTextView;
    private EditText mEditText;
    private ImageButton mImageButton;

    private boolean mIsInEditMode;

    private OnEditableTextSavedListener mListener;

    public EditableTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // The layout is inflated and attached under this view before the findViewById calls below
        // can find the children.
        LayoutInflater.from(context).inflate(R.layout.editable_textview, this, true);

        CustomFontUtil fontUtil = new CustomFontUtil(context);

        mTextView = (TextView) findViewById(R.id.text);
        mEditText = (EditText) findViewById(R.id.edittext);
        mImageButton = (ImageButton) findViewById(R.id.action_button);

        fontUtil.setBookTypeFace(mTextView);
        fontUtil.setBookTypeFace(mEditText);

        mImageButton.setOnClickListener(mActionClickListener);

        // Starts in display mode; this also sets the initial icon and content description.
        setIsInEditMode(false);
    }

    private OnClickListener mActionClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // There is no cancel path: once in edit mode, the only way back through the button is
            // a valid save.
            if (mIsInEditMode) {
                // Save changes by checking new value and notifying listener
                CharSequence updatedText = mEditText.getText();
                if (isInputValid(updatedText)) {
                    // Only the display text is updated here; the edit field already holds the same
                    // value.
                    mTextView.setText(updatedText);;
                    setIsInEditMode(false);

                    // Notify listener of saved changes
                    if (mListener != null) {
                        mListener.onEditableTextSaved(getId(), updatedText);
                    }
                }
            } else {
                setIsInEditMode(true);
            }
        }

    };

    /**
     * Public, so callers may also switch modes directly; that path skips validation and the
     * listener.
     */
    public void setIsInEditMode(boolean isInEditMode) {
        mIsInEditMode = isInEditMode;

        if (mIsInEditMode) {
            mTextView.setVisibility(GONE);
            mEditText.setVisibility(VISIBLE);
            mImageButton.setImageResource(DRAWABLE_SAVE);
            mImageButton.setContentDescription(getContext().getString(R.string.save_email_accessibility));
            // Focus goes to the field before the soft keyboard is requested, since showSoftInput
            // acts on the focused view.
            mEditText.requestFocus();

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);

        } else {
            mEditText.setVisibility(GONE);
            mTextView.setVisibility(VISIBLE);
            mImageButton.setImageResource(DRAWABLE_EDIT);
            mImageButton.setContentDescription(getContext().getString(R.string.edit_email_accessibility));
        }
    }

    /**
     * Both children get the value, so entering edit mode starts from the current text.
     */
    public void setText(CharSequence text) {
        mTextView.setText(text);
        mEditText.setText(text);
    }

    public void setError(CharSequence error) {
        mEditText.setError(error);
    }

    public void setEditableTextSavedListener(OnEditableTextSavedListener listener) {
        mListener = listener;
    }

    /**
     * Empty input gets the blank error. Any other text must match the platform email pattern; for
     * example, two spaces have length 2, so they skip the blank check and get the invalid error.
     */
    private boolean isInputValid(CharSequence input) {
        boolean isValid = false;

        if (input.length() == 0) {
            mEditText.setError(getContext().getString(R.string.accounts_error_email_blank));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(input).matches()) {
            mEditText.setError(getContext().getString(R.string.accounts_error_email_invalid));
        } else {
            isValid = true;
        }

        return isValid;
    }

}
