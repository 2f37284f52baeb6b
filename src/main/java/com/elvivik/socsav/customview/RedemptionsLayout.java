package com.elvivik.socsav.customview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.lanvenix.uberutils.StringUtils;

import java.text.DecimalFormatSymbols;

/**
 * <p>A custom view that arranges redemption character views to display the specified redemption count.</p>
 */
public class RedemptionsLayout extends LinearLayout {

    /**
     * Read once from the default locale when the class loads. A later locale change is not picked
     * up.
     */
    private static final char SEPARATOR_GROUP;
    private static final char SEPARATOR_DECIMAL;

    static {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        SEPARATOR_GROUP = dfs.getGroupingSeparator();
        SEPARATOR_DECIMAL = dfs.getDecimalSeparator();
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RedemptionsLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * {@inheritDoc}
     */
    public RedemptionsLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    public RedemptionsLayout(final Context context) {
        super(context);
    }

    /**
     * <p>Displays the specified text inside the layout. Any previously displayed text will be removed.</p>
     *
     * @param redemptionsText New redemptions text to display. Ignored if blank. Can include grouping and decimal
     * separators, which have no background drawable used.
     */
    public void setText(final String redemptionsText) {
        // Start fresh to prepare the updated text.
        removeAllViews();

        // Work with a trimmed version of the text for the remainder of this processing.
        final String text = (redemptionsText != null) ? redemptionsText.trim() : "";

        if (!StringUtils.isBlank(text)) {
            // Has text to display.
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            final int charCount = text.length();

            // Trimming only touches the ends, so an inner space still gets its own view with a
            // background.
            for (int x = 0; x < charCount; ++x) {
                final View charView = createCharacterView(inflater, text.charAt(x));
                addView(charView);
            }
        }
    }

    /**
     * <p>Creates a view to display the specified character inside the view. If the character is SEPARATOR_GROUP or
     * SEPARATOR_DECIMAL then the view will not have a background drawable.</p>
     *
     * @param inflater Layout inflater to use to create the view.
     * @param character Character to display.
     * @return View properly configured to display the character.
     */
    private View createCharacterView(final LayoutInflater inflater, final char character) {
        // Separators need no background at all, so choose layout accordingly.
        final int layoutResId = hasBackground(character) ? R.layout.redemption_character_bg : R.layout.redemption_character_nobg;

        // Inflate against this layout without attaching, so the root TextView gets valid layout params.
        final TextView view = (TextView) inflater.inflate(layoutResId, this, false);
        view.setText(Character.toString(character));
        return view;
    }

    /**
     * <p>Determines if the specified character should have a background drawable, which is false for the grouping and
     * decimal separator characters.</p>
     *
     * @param character Character to check.
     * @return True if the character should have a background. False otherwise.
     */
    private static boolean hasBackground(final char character) {
        // Only these two characters skip the background. A minus sign or any other punctuation
        // still gets one.
        return (character != SEPARATOR_GROUP) && (character != SEPARATOR_DECIMAL);
    }
}
