/*
 * Lists the sort orders for search results. It maps the four options shown in a spinner to
 * positions and title strings. Only the constants in spinnerItems get a position or supply a
 * title; the others keep POSITION_NONE.
 */
package com.elvivik.socsav.model;

import android.content.res.Resources;

import com.elvivik.socsav.R;

public enum SortOption
{
    popular_asc(R.string.sort_option_popular),
    popular_desc(R.string.sort_option_popular),
    newest_asc(R.string.sort_option_newest),
    newest_desc,
    expiration_date_asc(R.string.sort_option_expiration),
    expiration_date_desc,
    percent_off_asc,
    percent_off_desc(R.string.sort_option_discount);

    public static final int POSITION_NONE = -1;
    public static final int STRING_NONE = 0;
    public static final int DEFAULT_POSITION = 0;

    /**
     * Array order defines the spinner positions: popular_desc is 0, newest_asc is 1,
     * expiration_date_asc is 2 and percent_off_desc is 3.
     */
    private static SortOption[] spinnerItems = { popular_desc, newest_asc, expiration_date_asc, percent_off_desc };
    /**
     * Enum constants are built before this block runs, so every constant starts at POSITION_NONE
     * and only these four are overwritten here.
     */
    static
    {
        for (int i = 0; i < spinnerItems.length; i++)
        {
            spinnerItems[i].position = i;
        }
    }

    public static final SortOption DEFAULT_SORT_OPTION =
            SortOption.newest_asc;

    private int position;
    public final int titleResId;

    SortOption(int titleResId)
    {
        this.position = POSITION_NONE;
        this.titleResId = titleResId;
    }

    SortOption() {
        this(STRING_NONE);
    }

    public int getPosition()
    {
        return position;
    }

    /** @return the SortOption for the given position */
    public static SortOption getOption(int position)
    {
        // position must be from 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
        return spinnerItems[position];
    }

    /** @return the String titles for all the SortOptions using the given Resources */
    public static String[] getTitles(Resources resources)
    {
        String[] result = new String[spinnerItems.length];
        for (int i = 0; i < spinnerItems.length; i++)
        {
            // Each spinner item has a real title resource, so the constants left at STRING_NONE
            // are never looked up here.
            result[i] = resources.getString(spinnerItems[i].titleResId);
        }
        return result;
    }
}
