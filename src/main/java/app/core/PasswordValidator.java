/*
 * Checks a new password against its confirmation and, if it passes every check, stores it through
 * FSMSPasswordUtility; the result is a string resource id naming the first problem found, or 0 on
 * success.
 */
package app.core;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FSMSPasswordUtility;

public final class PasswordValidator {
    public RetryPolicy policy;
    public long     timestamp;

    public PasswordValidator()
    {
    }

    public PasswordValidator(RetryPolicy policy) {
        this.policy = policy; }

    /**
     * Checks run in this order: null input, mismatch, whitespace, length under 5, all characters
     * equal or exactly "12345". Null input and a too-short password return the same id. Example:
     * "aaaaa" confirmed as "aaaaa" returns the repeated-character id, and "ab cde" returns the
     * whitespace id.
     */
    public static int validate(String password, String confirmation)
    {
        int info_resource_id = 0;
        if (password == null || confirmation == null) {
            info_resource_id = 2131690011;
        } else {
            MobileSecurityApplication.getAppContext();
            if (!password.equals(confirmation)) {
                info_resource_id = 2131690012;
            } else {
                for (int i = 0; i < password.length(); i++) {
                    if (Character.isWhitespace(password.charAt(i))) {
                        info_resource_id = 2131690010;
                        break;
                    }
                }
                if (info_resource_id == 0) {
                    if (password.length() < 5) {
                        info_resource_id = 2131690011;
                    }
                    else {
                        boolean allEqual = true;

                        // Compares each character with the one before it and stops at the first
                        // difference.
                        for (int i = 1; i < password.length(); i++) {
                            allEqual = allEqual &&
                                    (password.charAt(i) == password.charAt(i-1));
                            if (!allEqual) {
                                break;
                            }
                        }
                        if (allEqual) {
                            info_resource_id = 2131690013;
                        }
                        else if (password.equals("12345")) {
                            info_resource_id = 2131690013;
                        } else {
                            info_resource_id = 0;
                        }
                    }
                }
                // The password is stored only when no check set an id.
                if (info_resource_id == 0) {
                    FSMSPasswordUtility.setPassword(password, null);
                }
            }
        }
        return info_resource_id;
    }
}
