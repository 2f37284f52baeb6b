/*
 * Holds one help entry: the question HTML and the answer as one or more HTML lines, read from
 * JSON. The answer comes from a single "a" string or an "aLines" array. If neither is present, the
 * validator gets an error and answerLines is null. The getters turn the HTML into styled text on
 * first use and cache it.
 */
package com.elvivik.socsav.model;

import android.text.Html;

import com.lanvenix.uberutils.json.JSONValidator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HelpQuestion {
    public final String question;
    public final String[] answerLines;

    public static interface Json {
        final String Q = "q";
        final String A = "a";
        final String A_LINES = "aLines";
    }

    public HelpQuestion(JSONObject json, JSONValidator jsonValidator) {
        this.question = jsonValidator.getJsonString(json, Json.Q, true);

        // "a" is checked first, so when both keys are present "aLines" is ignored.
        if (json.has(Json.A)) {
            this.answerLines = new String[1];
            this.answerLines[0] = jsonValidator.getJsonString(json, Json.A, true);
        } else if (json.has(Json.A_LINES)) {
            JSONArray aLinesJson = jsonValidator.getJsonArray(json, Json.A_LINES, true);
            if (aLinesJson != null) {
                final int length = aLinesJson.length();
                answerLines = new String[length];
                for (int i = 0; i < length; i++) {
                    // optString turns each array element into a string, so non-string entries
                    // become their text form and do not fail.
                    answerLines[i] = aLinesJson.optString(i);
                }
            } else {
                answerLines = null;
            }
        } else {
            jsonValidator.addErrorMessage("HelpQuestion JSON contains neither a nor aLines");
            answerLines = null;
        }
    }

    /**
     * Never cleared, which is fine because question and answerLines are final.
     */
    private CharSequence cachedQuestion;
    public CharSequence getQuestion() {
        if (cachedQuestion == null) {
            cachedQuestion = Html.fromHtml(question);
        }
        return cachedQuestion;
    }

    private CharSequence cachedAnswer;
    public CharSequence getAnswer() {
        if (cachedAnswer == null) {
            // Joins the lines with HTML line breaks, so ["x", "y"] becomes "x<br />y" and shows on
            // two lines.
            final String answerHtml = StringUtils.join(answerLines, "<br />");
            cachedAnswer = Html.fromHtml(answerHtml);
        }
        return cachedAnswer;
    }
}
