/*
 * Converts an SMS SDK failure into an ERROR holding a numeric status, readable detail text and a
 * where code. getError parses the throwable's message as JSON, supplies a localized fallback when
 * detail is missing, then maps the status through getErrorWhere.
 */
package org.garlevel.tournament.util;

import android.content.Context;
import android.text.TextUtils;

import org.garlevel.tournament.R;
import org.json.JSONObject;

public class SMSSDKUtil {

    public static class ERROR {
        public int status;
        public String detail;
        public int where;
    }

    public static ERROR getError(Context context, Throwable throwable) {
        ERROR error = new ERROR();
        // Any exception, such as one from a null or non-JSON message, is printed and leaves status
        // 0 and detail null.
        try {
            JSONObject jsonObject = new JSONObject(throwable.getMessage());
            error.status = jsonObject.optInt("status");
            error.detail = jsonObject.optString("detail");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(error.detail)) {
            // A status above 500 picks the error_sms_local template, and anything else, including
            // 0, picks error_sms_network. Both templates insert the status number.
            if (error.status > 500) {
                error.detail = String.format(context.getString(R.string.error_sms_local), error.status);
            } else {
                error.detail = String.format(context.getString(R.string.error_sms_network), error.status);
            }
        }
        error.where = getErrorWhere(error.status);
        return error;
    }

    public static int getErrorWhere(int error) {
        // Statuses not listed leave where at 0. The listed statuses map to groups 1, 2 and 3.
        int where = 0;
        switch (error) {
            case 456:
            case 457:
            case 458:
            case 463:
            case 465:
            case 477:
            case 478:
            case 603:
                where = 2;
                break;
            case 461:
            case 602:
            case 604:
                where = 1;
                break;
            case 466:
            case 467:
            case 468:
                where = 3;
                break;
        }
        return where;
    }
}
