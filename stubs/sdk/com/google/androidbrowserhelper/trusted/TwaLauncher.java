// Stand-in for Android Browser Helper's TwaLauncher (com.google.androidbrowserhelper, a runtime
// dependency of the Auth0 SDK that is not served): the SDK's Custom Tabs controller makes one and
// destroys it; it would launch Trusted Web Activities, which the app does not ask for.
package com.google.androidbrowserhelper.trusted;

import android.content.Context;

public class TwaLauncher {
    public TwaLauncher(Context context) {}

    public void destroy() {}
}
