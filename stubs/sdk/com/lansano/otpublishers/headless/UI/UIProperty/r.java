// Stand-in for the CMP SDK's obfuscated UI property type r (not served): a property whose value c()
// returns.
package com.lansano.otpublishers.headless.UI.UIProperty;

public class r {
    private final String c;

    public r(String c) { this.c = c; }

    public String c() { return c; }
}
