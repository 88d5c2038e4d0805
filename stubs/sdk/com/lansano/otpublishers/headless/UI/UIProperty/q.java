// Stand-in for the CMP SDK's obfuscated banner UI property type q (not served): holds the part that
// h() returns.
package com.lansano.otpublishers.headless.UI.UIProperty;

public class q {
    private final r h;

    public q(r h) { this.h = h; }

    public r h() { return h; }
}
