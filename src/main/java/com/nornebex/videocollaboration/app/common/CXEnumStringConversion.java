package com.nornebex.videocollaboration.app.common;

/**
 * CXEnumStringConversion
 * Helper class to help get from a string to an enum
 */

public class CXEnumStringConversion {

    /**
     * takes a String a returns the associated enum constant
     * @param enumClass - the enum class
     * @param value - the string value
     * @param <T> - an enum that extends the enum class
     * @return the matching enum constant
     */
    public static <T extends Enum<T>> T getEnumFromString(Class<T> enumClass, String value) {
        // check if the enum class is valid
        if (null == enumClass ) {
            throw new IllegalArgumentException("EnumClass value can't be null.");
        }
        // check if the value matches and if so return it
        for (T constant : enumClass.getEnumConstants()) {
            // Matching uses toString() and ignores case, and the first matching constant wins. A
            // null value never matches, so it ends in the exception below.
            if (constant.toString().equalsIgnoreCase(value)) {
                return constant;
            }
        }

        // throw exception if value is not valid and print the supported values
        StringBuilder builder = new StringBuilder();
        // Builds the supported list for the message, e.g. "ON, OFF, FORCE_OFF" for PipStatus.
        boolean isFirst = true;
        for(T constant : enumClass.getEnumConstants()) {
            builder.append(isFirst?"":", ");
            builder.append(constant);
            isFirst = false;
        }
        throw new IllegalArgumentException( value +" is invalid value. Supported values are "+builder );
    }
}
