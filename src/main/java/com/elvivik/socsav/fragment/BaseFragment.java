package com.elvivik.socsav.fragment;

import android.support.v4.app.Fragment;

/**
 * Base class for all of the application's fragments.
 */
public abstract class BaseFragment extends Fragment {
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;

    /**
     * Gets the fragment level.
     *
     * @return the level of the fragment. By default, returns {@code LEVEL_ONE}.
     */
    public int getLevel() {
        // Subclasses override this to return LEVEL_TWO.
        return LEVEL_ONE;
    }

    /**
     * Gets whether the fragment has a scoreboard
     *
     * @return boolean whether the fragment has a scoreboard
     */
    public boolean hasScoreboard(){
        // True unless a subclass overrides it, as BadgesFragment does.
        return true;
    }
}
