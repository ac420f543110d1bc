package app.core;

/**
 * Summarized categories of ways a query might fail.
 */
public final class ErrorStats {
    /**
     * How many HTTP codes above 399 were seen, not counting 413 and 429.
     */
    long httpErrors;
    /**
     * How many SERVER_NOT_TRUSTED conditions were aggregated.
     */
    long serverNotTrusted;
    /**
     * How many NO_CONTENTS were aggregated.
     */
    long noContent;
    /**
     * How many UNEXPECTED_100 were aggregated.
     */
    long unexpected100;
    /**
     * How many CANT_CONNECT codes were aggregated.
     */
    long cantConnect;
    /**
     * How many CANCELLED codes were aggregated.
     */
    long cancelled;
    /**
     * How many READ_TIMEOUT codes were aggregated.
     */
    long readTimeouts;
    /**
     * How many UNEXPECTED_CLOSE codes were aggregated.
     */
    long unexpectedClose;
    /**
     * How many MALFORMED_REPLY codes were aggregated.
     */
    long malformedReplies;

    /**
     * Adds every counter of child into this one; child is left unchanged, and a null child throws.
     */
    final void merge(ErrorStats child) {
        cancelled += child.cancelled;
        cantConnect += child.cantConnect;
        serverNotTrusted += child.serverNotTrusted;
        noContent += child.noContent;
        unexpected100 += child.unexpected100;
        unexpectedClose += child.unexpectedClose;
        malformedReplies += child.malformedReplies;
        readTimeouts += child.readTimeouts;
        httpErrors += child.httpErrors;
    }

    final void recordReply(Reply reply) {
        // Each reason counts once per occurrence, so a reply carrying the same reason twice adds
        // two. Reasons outside these cases are ignored.
        for (IcapClient.Status reason : reply.reasons) {
            switch (reason) {
            case UNEXPECTED_100:
                unexpected100++;
                break;
            case UNEXPECTED_CLOSE:
                unexpectedClose++;
                break;
            case MALFORMED_REPLY:
                malformedReplies++;
                break;
            case CANT_CONNECT:
                cantConnect++;
                break;
            case SERVER_NOT_TRUSTED:
                serverNotTrusted++;
                break;
            case NO_CONTENT:
                noContent++;
                break;
            case READ_TIMEOUT:
                readTimeouts++;
                break;
            case CANCELLED:
                cancelled++;
                break;
            }
        }
        // Counts every code from 400 up, except 413 and 429. Example: codes [200, 413, 500, 503]
        // add 2 here.
        for (int code : reply.httpCodes) {
            //noinspection IfCanBeSwitch
            if (code > 399 && code != 429 && code != 413) {httpErrors++;}
        }
    }
}
