package com.obrador.kaba_key.sms;

/**
 * Parses SMS Message string, looking for a valid 6-digit token
 */
class TokenParser
{

    /**
     * Returns the word right after the first "token:" only if it is exactly six digits, otherwise
     * null.
     */
    public static String retrieveTokenFromMessage (String message) {

        // all to lower case for simplicity.
        message = message.toLowerCase();
        // Split the string into words
        String[] words = message.split("\\s+");

        // flag to indicate the next word should be the token
        boolean next = false;

        for (String word : words) {

            // The label must be a separate word; "token:123456" with no space does not match.
            if (word.equals("token:")) {
                next = true;

            } else if (next) {
                // Should now be 6 digits

                return (word.matches("\\d{6}")) ? word : null;
            }
        }
        // Also reached when "token:" is the last word.
        return null;
    }
}
