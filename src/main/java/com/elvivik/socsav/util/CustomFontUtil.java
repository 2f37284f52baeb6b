/*
 * Applies the app's four bundled typefaces to views, optionally setting their text first, through
 * one CartwheelFont built from the context's assets at construction. Most methods ignore a null
 * view and otherwise delegate to the matching CartwheelFont setter, so callers can pass lookups
 * straight in. applyFontToGroup walks a view tree recursively, keeping bold text bold and giving
 * everything else the medium face. setViewsBookTypeFace applies the book face to a list of view
 * ids found under a root view, carrying on past any id that fails.
 */
package com.elvivik.socsav.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvivik.socsav.customview.CustomEditText;

/**
 * Utility class to use custom fonts for this application
 */
public class CustomFontUtil {
    private Context context;
    /**
     * Created by setFont; the typeface setters dereference it, so setFont must have run first,
     * which the constructor guarantees.
     */
    private CartwheelFont font;

    public CustomFontUtil(Context context) {
        // setContext must run first because setFont reads the asset manager through getContext.
        this.setContext(context);
        this.setFont(this.getContext().getAssets());
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Each call builds a new CartwheelFont and loads all four font files again; views styled
     * earlier keep the faces they already got.
     */
    public void setFont(AssetManager assetManager) {
        font = new CartwheelFont(assetManager);
    }

    public CartwheelFont getFont() {
        return font;
    }

    /**
     * A null view is ignored rather than throwing, which lets callers pass the result of
     * findViewById directly.
     */
    public void setLightTypeFace(TextView item) {
        if (item != null) {
            this.getFont().setLightTypeFace(item);
        }
    }

    public void setLightTypeFace(Button button) {
        if (button != null) {
            this.getFont().setLightTypeFace(button);
        }

    }

    /**
     * The Button and custom edit text overloads follow the same null-guarded delegation as the
     * TextView versions.
     */
    public void setLightTypeFace(CustomEditText item) {
        if (item != null) {
            this.getFont().setLightTypeFace(item);
        }
    }

    public void setMediumTypeFace(TextView item) {
        if (item != null) {
            this.getFont().setMediumTypeFace(item);
        }
    }

    public void setMediumTypeFace(Button button) {
        if (button != null) {
            this.getFont().setMediumTypeFace(button);
        }
    }


    public void setMediumTypeFace(CustomEditText item) {
        if (item != null) {
            this.getFont().setMediumTypeFace(item);
        }
    }

    public void setBoldTypeFace(TextView item) {
        if (item != null) {
            this.getFont().setBoldTypeFace(item);
        }
    }

    public void setBoldTypeFace(Button item) {
        if (item != null) {
            this.getFont().setBoldTypeFace(item);
        }
    }

    public void setBoldTypeFace(CustomEditText item) {
        if (item != null) {
            this.getFont().setBoldTypeFace(item);
        }
    }
    
    public void setBookTypeFace(TextView item){
        if (item != null){
            this.getFont().setBookTypeface(item);
        }
    }

    public void setBookTypeFace(Button item){
    	if(item != null){
    		this.getFont().setBookTypeface(item);
    	}
    }

    
    public void setBookTypeFace(CustomEditText item){
    	if(item != null){
    		this.getFont().setBookTypeface(item);
    	}
    }
    
    /**
     * Visits each direct child of vg and recurses into child groups, so the whole subtree is
     * styled, with recursion as deep as the layout nesting. Views of other types are left
     * untouched, and vg itself must be non-null.
     */
    public void applyFontToGroup(ViewGroup vg) {
        for (int j = 0; j < vg.getChildCount(); j++) {
            View v = vg.getChildAt(j);
            if (v instanceof TextView) {
                TextView textView = (TextView) v;

                // A bold current face maps to the bold font, and anything else, including a view
                // with no typeface set yet, maps to medium. The check has to come before the set,
                // since setting replaces the face it reads.
                if (textView.getTypeface() != null && textView.getTypeface().isBold()) {
                    this.setBoldTypeFace(textView);
                } else {
                    this.setMediumTypeFace(textView);
                }

            } else if (v instanceof Button) {

                Button button = (Button) v;
                if (button.getTypeface() != null && button.getTypeface().isBold()) {
                    this.setBoldTypeFace(button);
                } else {
                    this.setMediumTypeFace(button);
                }

            } else if (v instanceof EditText) {
                EditText et = (EditText) v;
                if (et.getTypeface() != null && et.getTypeface().isBold()) {
                    this.setBoldTypeFace(et);
                } else {
                    this.setMediumTypeFace(et);
                }
            } else if (v instanceof ViewGroup) {
                applyFontToGroup((ViewGroup) v);
            }
        }
    }

    /**
     * Sets the text before the face. A null textView skips both steps, while the value is passed
     * to setText unchanged.
     */
    public void setViewLightText(TextView textView, String value) {
        if (textView != null) {
            textView.setText(value);
            this.setLightTypeFace(textView);
        }
    }

    /**
     * The String, CharSequence and SpannableStringBuilder overloads behave the same; the
     * argument's static type only decides which one the compiler picks.
     */
    public void setViewLightText(TextView textView, SpannableStringBuilder value) {
        if (textView != null) {
            textView.setText(value);
            this.setLightTypeFace(textView);
        }
    }

    public void setViewLightText(TextView textView, CharSequence value) {
        if (textView != null) {
            textView.setText(value);
            this.setLightTypeFace(textView);
        }
    }

    public void setViewMediumText(TextView textView, String value) {
        if (textView != null) {
            textView.setText(value);
            this.setMediumTypeFace(textView);
        }
    }

    public void setViewMediumText(TextView textView, CharSequence value) {
        if (textView != null) {
            textView.setText(value);
            this.setMediumTypeFace(textView);
        }
    }

    public void setViewMediumText(TextView textView, SpannableStringBuilder value) {
        if (textView != null) {
            textView.setText(value);
            this.setMediumTypeFace(textView);
        }
    }
    
	public void setViewBoldText(TextView textView, String value) {
        if (textView != null) {
            textView.setText(value);
            this.setBoldTypeFace(textView);
        }
	}

	public void setViewBookText(TextView textView, String value) {
        if (textView != null) {
            textView.setText(value);
            this.setBookTypeFace(textView);
        }
	}
   

    public void setViewBoldText(TextView textView, CharSequence value) {
        if (textView != null) {
            textView.setText(value);
            this.setBoldTypeFace(textView);
        }
    }

    public void setViewBoldText(TextView textView, SpannableStringBuilder value) {
        if (textView != null) {
            textView.setText(value);
            this.setBoldTypeFace(textView);
        }
    }

    public void setViewBookText(TextView textView, SpannableStringBuilder value) {
        if (textView != null) {
            textView.setText(value);
            this.setBookTypeFace(textView);
        }
    }

    /**
     * Button overloads follow the same order, text then face, and take only String or resource-id
     * text.
     */
    public void setViewLightText(Button button, String value) {
        if (button != null) {
            button.setText(value);
            this.setLightTypeFace(button);
        }
    }

    public void setViewMediumText(Button button, String value) {
        if (button != null) {
            button.setText(value);
            this.setMediumTypeFace(button);
        }
    }

    public void setViewBoldText(Button button, String value) {
        if (button != null) {
            button.setText(value);
            this.setBoldTypeFace(button);
        }
    }

    public void setViewBookText(Button button, String value) {
        if (button != null) {
            button.setText(value);
            this.setBookTypeFace(button);
        }
    }

    /**
     * Here the int is a string resource id resolved by setText; an id that does not exist throws
     * Resources.NotFoundException before the face is applied.
     */
    public void setViewLightText(TextView textview, int textResource) {
        if (textview != null) {
            textview.setText(textResource);
            this.setLightTypeFace(textview);
        }
    }

    public void setViewMediumText(TextView textView, int textResource) {
        if (textView != null) {
            textView.setText(textResource);
            this.setMediumTypeFace(textView);
        }
    }

    public void setViewBoldText(TextView textView, int textResource) {
        if (textView != null) {
            textView.setText(textResource);
            this.setBoldTypeFace(textView);
        }
    }
    
    public void setViewBookText(TextView textView, int textResource) {
        if (textView != null) {
            textView.setText(textResource);
            this.setBookTypeFace(textView);
        }
    }

    public void setViewLightText(Button button, int textResource) {
        if (button != null) {
            button.setText(textResource);
            this.setLightTypeFace(button);
        }
    }

    public void setViewMediumText(Button button, int textResource) {
        if (button != null) {
            button.setText(textResource);
            this.setMediumTypeFace(button);
        }
    }

    public void setViewBoldText(Button button, int textResource) {
        if (button != null) {
            button.setText(textResource);
            this.setBoldTypeFace(button);
        }

    }
    
    public void setViewBookText(Button button, int textResource) {
        if (button != null) {
            button.setText(textResource);
            this.setBookTypeFace(button);
        }
    }
    
    /**
     * Applies the book face to each view under view whose id is listed in resources; a null array
     * does nothing.
     */
    public void setViewsBookTypeFace(View view, int[] resources)
    {
        if (resources != null)
        {
             for (int i = 0; i < resources.length; i++)
             {
                 // A failure for one id, such as the found view not being a TextView, is caught so
                 // the remaining ids are still processed. An id that is not found yields null,
                 // which setBookTypeFace ignores.
                 try {
                     this.setBookTypeFace((TextView)view.findViewById(resources[i]));
                 } catch (Exception e) {
                     
                 }
                 
             }
        }
    }
}
