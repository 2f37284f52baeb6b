/*
 * Maps an offer's flags to one of ten integer button states for adding or removing it. An offer
 * with neither an add nor a delete request is disabled. Otherwise added offers get a remove state
 * and other offers get an add state. The limit flag is checked first, then the Model's
 * social-experience setting and the private flag pick the variant.
 */
package com.elvivik.socsav.util;

import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.Offer;

public class OfferStateUtil {

    public static final int STATE_REMOVE_PRIVATE = 11;
    public static final int STATE_REMOVE = 22;
    public static final int STATE_REMOVE_PRIVATE_DISABLED = 33;
    public static final int STATE_REMOVE_LIMIT_REACHED = 44;
    public static final int STATE_ADD_PRIVATE_SECRETLY_TGT = 55;
    public static final int STATE_ADD_PRIVATE = 66;
    public static final int STATE_ADD_PRIVATE_DISABLED = 77;
    public static final int STATE_ADD = 88;
    public static final int STATE_ADD_LIMIT_REACHED = 99;

    public static final int STATE_DISABLED = 111;

    public static int returnState(Offer offer) {

        // If we don't have the ability to add or remove, return "disabled" state.
        if( offer.addRequest == null && offer.deleteRequest == null ){
            return STATE_DISABLED ;
        }

        return returnState( offer.isPrivate, offer.limitReached, offer.added);
    }


    /**
     * Skips the disabled check that the Offer overload performs.
     */
    public static int returnState(boolean isPrivate, boolean hitMaxLimit, boolean isAdded) {

        int res;

        // For example, isAdded true, hitMaxLimit false and social experience off give
        // STATE_REMOVE_PRIVATE_DISABLED, whatever isPrivate is.
        if(isAdded) {
            res = returnRemoveState(isPrivate, hitMaxLimit);
        } else {
            res =  returnAddState(isPrivate, hitMaxLimit);
        }

        return res;
    }


    private static int returnRemoveState(boolean isPrivate, boolean hitMaxLimit) {
        int res;
        if(hitMaxLimit) {
            res = STATE_REMOVE_LIMIT_REACHED;
        } else {
            // Reads the Model singleton on each call, so the result depends on its current
            // social-experience setting.
            Model model = Model.getInstance();
            if (!model.isSocialExperience()) {
                res = STATE_REMOVE_PRIVATE_DISABLED;
            } else {
                if (isPrivate) {
                    res = STATE_REMOVE_PRIVATE;
                } else {
                    res = STATE_REMOVE;
                }
            }
        }
        return res;
    }

    private static int returnAddState(boolean isPrivate, boolean hitMaxLimit) {
        int res;
        if(hitMaxLimit) {
            res = STATE_ADD_LIMIT_REACHED;
        } else {
            Model model = Model.getInstance();
            if (!model.isSocialExperience()) {
                // With social experience off, a private offer maps to
                // STATE_ADD_PRIVATE_SECRETLY_TGT and a public one maps to
                // STATE_ADD_PRIVATE_DISABLED.
                if (isPrivate) {
                    res = STATE_ADD_PRIVATE_SECRETLY_TGT;
                } else {
                    res = STATE_ADD_PRIVATE_DISABLED;
                }

            } else {
                if (isPrivate) {
                    res = STATE_ADD_PRIVATE;
                } else {
                    res = STATE_ADD;
                }
            }
        }
        return res;
    }


}
