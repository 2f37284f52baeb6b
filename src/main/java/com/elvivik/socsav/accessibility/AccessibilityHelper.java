/*
 * Static helpers that speak messages through the platform accessibility service, either as
 * announcement events attached to a view or as short toasts, and only while accessibility is
 * enabled. Resource IDs are resolved through the application context, and the category helpers
 * build a plural message from a category's name and child count before announcing it. Every check
 * goes through the application's cached AccessibilityManager.
 */
package com.elvivik.socsav.accessibility;

import android.annotation.TargetApi;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.model.Category;
import com.elvivik.socsav.util.CompatUtil;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class AccessibilityHelper
{
    private AccessibilityHelper()
    {
        // prevent instantiation
    }

    public static void announce(View source, int messageResId)
    {
        announce(source, SocialSavingsApplication.getContext().getString(messageResId));
    }

    /**
     * Builds a TYPE_ANNOUNCEMENT event, an API 16 constant, carrying the message text and source
     * view, and sends it only while accessibility is enabled.
     */
    @TargetApi(16)
    public static void announce(View source, CharSequence message)
    {
        if (isEnabled())
        {
            final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(message);
            event.setSource(source);
            sendEvent(event);
        }
    }

    /**
     * Announces only when the category has at least one child, passing the category's name and its
     * child count.
     */
    public static void announceCategorySelected(View source, Category category)
    {
        if(isEnabled() && source != null && category != null && category.children != null)
        {
            final String children = category.name;
            final int nChildren = category.children.size();
            if(nChildren > 0 )
            {
                announceCategorySelected(source, children, nChildren);
            }
        }
    }

    public static void announceCategorySelected(View source,String categoryName, int nChildren)
    {
        if(isEnabled() && source != null)
        {
            // The plural form is chosen by nChildren and formatted with the name and the count;
            // for example, "Toys" with 3 children picks the form for 3 and fills in "Toys" and 3.
            String message = source.getResources().getQuantityString(R.plurals.accessibility_browse_category_selected,
                    nChildren, categoryName, nChildren);
            announce(source, message);
        }
    }

    /**
     * Re-checks isEnabled on the manager before sending, so callers may pass events without
     * checking first.
     */
    public static void sendEvent(AccessibilityEvent event)
    {
        AccessibilityManager am = SocialSavingsApplication.getAccessibilityManager();
        if (am != null)
        {
            if(am.isEnabled())
                am.sendAccessibilityEvent(event);
        }
    }

    public static void toastAnnounce(CharSequence message)
    {
        if (isEnabled())
        {
            Toast.makeText(SocialSavingsApplication.getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void toastAnnounce(int messageResId)
    {
        toastAnnounce(SocialSavingsApplication.getContext().getString(messageResId));
    }

    public static AccessibilityManager getAccessibilityManager()
    {
        return SocialSavingsApplication.getAccessibilityManager();
    }

    public static boolean isEnabled()
    {
        return getAccessibilityManager().isEnabled();
    }

    public static boolean isTouchExplorationEnabled()
    {
        return getAccessibilityManager().isTouchExplorationEnabled();
    }

    @TargetApi(16)
    public static void setImportantForAccessibility(View view, boolean isImportant)
    {
        // Applies only when accessibility is enabled and CompatUtil reports that the platform
        // supports this view setting.
        if (isEnabled() && CompatUtil.IMPORTANT_FOR_ACCESSIBILITY_SUPPORTED)
        {
            view.setImportantForAccessibility(isImportant ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }
}
