package com.telteno.ms.antitheft;

import java.util.Calendar;

import app.core.InactivityLockController;

/**
 * Implements a lock command of an anti-theft request. The command is always
 * executed.
 */
class LockCommand extends ATCommand {

    final private String tag3 = "LockCommand";

    public LockCommand(ATCommandRequest request) {
        super(request);
    }

    @Override
    void start() {
        verifyRequest();
    }

    /**
     * Reports the outcome of the lock command.
     */
    @Override
    protected final void execute() {
        int requestType = request.requestType;
        // Request type 8 needs no reply.
        if (requestType == 8) {
            // No need to response
            super.sendResult(true);
        } else {
            boolean hasSecurityCode = false;
            if (this.request.securityCode != null && this.request.securityCode.length() > 0) {
                hasSecurityCode = true;
            }
            if (hasSecurityCode) {
                this.request.sendResponse(null, Calendar.getInstance().getTimeInMillis(), this);
            } else {
                // Without a security code there is no one to reply to, so the result is sent as
                // not allowed.
                super.sendResult(false);
            }
        }
    }

    @Override
    protected final boolean processResult(boolean allowed) {
        // Executed only if allowed and the device really ended up locked.
        return allowed && InactivityLockController.getInstance().isLockCompleted();
    }
}
