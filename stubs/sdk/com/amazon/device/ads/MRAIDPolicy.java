// Stand-in for Amazon APS/DTB MRAIDPolicy (com.amazon.android:aps-sdk, not served).
package com.amazon.device.ads;

public enum MRAIDPolicy { CUSTOM }
