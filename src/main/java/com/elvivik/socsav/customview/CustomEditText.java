package com.elvivik.socsav.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's text field. CartwheelFont and CustomFontUtil give it the light, default, bold and book
 * weights; it is the input of CustomEditTextControl.
 */
public class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
