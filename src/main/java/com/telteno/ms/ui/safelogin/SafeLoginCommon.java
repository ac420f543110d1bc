/*
 * Two enums shared by SafeLoginActivity: the sign-in flow chosen once in onCreate, and the screen
 * or navigation step posted through uiStateLiveData.
 */
package com.telteno.ms.ui.safelogin;

public class SafeLoginCommon {
    /**
     * Kept in SafeLoginViewModel.state; it decides which login parameters are parsed and which
     * screen follows.
     */
    enum SafeLoginState {
        STATE_LOGIN,                           // 0
        STATE_SWITCH_USER,                     // 1
        STATE_UPGRADE,                         // 2
        STATE_UPGRADE_TO_GET_CCR_CREDENTIALS,  // 3
        STATE_SHOW_HOMEPAGE                    // 4
    }

    /**
     * Saved across recreation by name and read back with valueOf, so renaming a constant breaks
     * restoring.
     */
    enum UiState {
        STATE_START_ACTIVATION,                             // 0
        STATE_FINISH_UI,                                    // 1
        STATE_START_WELCOME_FINISH_UI,                      // 2
        STATE_START_DIGIPARENTING_ACTIVATION_FINISH_UI,     // 3
        STATE_LOADING_PAGE,                                 // 4
        STATE_SHOW_PAGE,                                    // 5
        STATE_ERROR                                         // 6
    }
}
