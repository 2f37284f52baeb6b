/*
 * Loads four weights of one bundled font family from the app's assets once per instance and
 * applies them to text widgets on request. The constructor must succeed before any setter is used,
 * since every setter just hands one of the cached Typeface objects to the widget's setTypeface.
 * Overloads for Button, CheckBox, EditText and the custom edit text repeat the TextView ones for
 * each weight.
 */
package com.elvivik.socsav.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elvivik.socsav.customview.CustomEditText;

public class CartwheelFont {
    /**
     * Created once in the constructor and shared by every widget styled through this instance, so
     * many views reuse the same four Typeface objects instead of loading the files again for each
     * view.
     */
    private Typeface lightTypeface;
    private Typeface mediumTypeFace;
    private Typeface boldTypeFace;
    private Typeface bookTypeFace;

    /**
     * Paths are relative to the assets root, and Typeface.createFromAsset fails at construction if
     * a file is missing or renamed.
     */
    private static final String lightFont = "fonts/HalisGR-Light.otf";
    private static final String mediumFont = "fonts/HalisGR-Medium.otf";
    private static final String boldFont = "fonts/HalisGR-Bold.otf";
    private static final String bookFont = "fonts/HalisGR-Book.otf";

    public CartwheelFont(AssetManager assetManager) {
        lightTypeface = Typeface.createFromAsset(assetManager, lightFont);
        mediumTypeFace = Typeface.createFromAsset(assetManager, mediumFont);
        boldTypeFace = Typeface.createFromAsset(assetManager, boldFont);
        bookTypeFace = Typeface.createFromAsset(assetManager, bookFont);
    }

    public void setLightTypeFace(TextView item) {
        item.setTypeface(lightTypeface);
    }

    public void setMediumTypeFace(TextView item) {
        item.setTypeface(mediumTypeFace);
    }

    public void setBoldTypeFace(TextView item) {
        item.setTypeface(boldTypeFace);
    }

    public void setBookTypeface(TextView item){
        item.setTypeface(bookTypeFace);
    }

    /**
     * Button, CheckBox and EditText all subclass TextView, so these overloads set the same faces
     * as the TextView ones.
     */
    public void setLightTypeFace(Button item) {
        item.setTypeface(lightTypeface);
    }

    public void setMediumTypeFace(Button item) {
        item.setTypeface(mediumTypeFace);
    }

    public void setBoldTypeFace(Button item) {
        item.setTypeface(boldTypeFace);
    }

    public void setBookTypeface(Button item){
        item.setTypeface(bookTypeFace);
    }

    public void setLightTypeFace(CheckBox item) {
        item.setTypeface(lightTypeface);
    }

    public void setMediumTypeFace(CheckBox item) {
        item.setTypeface(mediumTypeFace);
    }

    public void setBoldTypeFace(CheckBox item) {
        item.setTypeface(boldTypeFace);
    }

    public void setBookTypeface(CheckBox item){
        item.setTypeface(bookTypeFace);
    }

    public void setLightTypeFace(EditText item) {
        item.setTypeface(lightTypeface);
    }

    public void setMediumTypeFace(EditText item) {
        item.setTypeface(mediumTypeFace);
    }

    public void setBoldTypeFace(EditText item) {
        item.setTypeface(boldTypeFace);
    }

    public void setBookTypeface(EditText item){
        item.setTypeface(bookTypeFace);
    }

    public void setLightTypeFace(CustomEditText item) {
        item.setTypeface(lightTypeface);
    }

    /**
     * Applies the medium face, the same face the other widget types get from their medium setter.
     */
    public void setDefaultTypeFace(CustomEditText item) {
    	item.setTypeface(mediumTypeFace);
    }
    
    public void setBoldTypeface(CustomEditText item) {
    	item.setTypeface(boldTypeFace);
    }

    public void setBookTypeface(CustomEditText item){
    	item.setTypeface(bookTypeFace);
    }

}
