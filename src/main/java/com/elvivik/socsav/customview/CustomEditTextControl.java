package com.elvivik.socsav.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.elvivik.socsav.util.CustomFontUtil;

/**
 * An input row wrapping a CustomEditText. The hint and input type come from the standard
 * android:hint and android:inputType attributes of the control's XML element.
 * The inner field has no id; the control saves its text under its own id, so several controls in
 * one layout never share restored state.
 */
public class CustomEditTextControl extends FrameLayout {
    // Sorted by attribute id, as obtainStyledAttributes requires.
    private static final int[] ATTRS = { android.R.attr.hint, android.R.attr.inputType };
    private static final String STATE_SUPER = "super";
    private static final String STATE_TEXT = "text";

    private final CustomEditText editText;

    public CustomEditTextControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        editText = new CustomEditText(context);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        editText.setHint(a.getText(0));
        editText.setInputType(a.getInt(1, InputType.TYPE_CLASS_TEXT));
        a.recycle();
        editText.setSingleLine(true);
        // After setInputType, which resets the typeface of password fields.
        new CustomFontUtil(context).setBookTypeFace(editText);

        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Never null; an empty field gives "".
     */
    public String getText() {
        return editText.getText().toString();
    }

    /**
     * Null clears the field.
     */
    public void setText(String text) {
        editText.setText(text);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        // A password is not kept in the saved state.
        if ((editText.getInputType() & InputType.TYPE_MASK_VARIATION) != InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            state.putString(STATE_TEXT, getText());
        }
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
        setText(bundle.getString(STATE_TEXT));
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }
}
