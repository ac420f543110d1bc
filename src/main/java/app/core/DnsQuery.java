/*
 * Resolves the host of the service URL got from credentials.authenticate and turns the kinds of
 * addresses returned into a Verdicts.Verdict.
 */
package app.core;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Checks whether the device's DNS answers the scanner's own service host truthfully: a public
 * service name that resolves to a loopback, private or link-local address points to a hijacked
 * resolver.
 */
public final class DnsQuery {
    private final Credentials credentials;
    private final Verdicts verdicts;

    public DnsQuery(Credentials credentials, Verdicts verdicts) {
        this.credentials = credentials;
        this.verdicts = verdicts;
    }

    public final Verdicts.Verdict query(DnsRequest request) {
        String host;
        try {
            // Any failure to get or parse the URL, including a null result, ends in UNKNOWN.
            host = new URL(this.credentials.authenticate("lorsp", "fr")).getHost();
        } catch (Exception e) {
            // No service address: nothing to check against
            return Verdicts.Verdict.UNKNOWN;
        }
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            return Verdicts.Verdict.UNKNOWN;
        }
        int local = 0;
        for (InetAddress address : addresses) {
            if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                    || address.isAnyLocalAddress()) {
                local++;
            }
        }
        if (local == 0) {
            return Verdicts.Verdict.GOOD;
        }
        // Some answers local, some public: can't tell
        return local == addresses.length ? Verdicts.Verdict.HIJACKED : Verdicts.Verdict.UNCERTAIN;
    }
}
