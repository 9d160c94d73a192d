/*
 * Decides whether an OpenTok stream belongs to a desk adjuster by reading the stream's connection
 * data as JSON and checking its "userType" field; any null stream, connection or data answers
 * false.
 */
package com.nornebex.videocollaboration.app.common;

import com.opentok.android.Connection;
import com.opentok.android.Stream;

import org.json.JSONException;
import org.json.JSONObject;

public class CXHelperMethods {

    public static boolean streamIsDeskAdjuster( Stream stream ) {
        if( stream == null)
            return false;
        Connection connection = stream.getConnection();
        if (connection != null ) {
            String userData = connection.getData();
            return stringIsDeskAdjuster(userData);
        }
        return false;
    }

    public static boolean stringIsDeskAdjuster( String userData ) {
        if ( userData != null ) {

            try {
                JSONObject jsonObj = new JSONObject(userData);
                // getString throws JSONException when the key is absent, so data without
                // "userType" ends in the catch below rather than here.
                String userType = jsonObj.getString("userType");
                if ( userType != null && userType.equals("deskAdjuster")) {
                    return true;
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing key is only printed; control then falls through to
                // return false.
                e.printStackTrace();
            }
        }
        return false;
    }
}
