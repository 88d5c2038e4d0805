/*
 * Lets the shared UserStore save and load Piano VX users as JSON, always serialising through the
 * User class, so Gson writes and reads its fields, the token among them.
 */
package com.obdaro.paywall.support.vx;

import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.internal.UserStore;
import com.obdaro.paywall.internal.Utils;

import java.io.File;

class PianoVxUserStore extends UserStore {
    PianoVxUserStore(File storage) {
        super(storage);
    }

    @Override
    public String converUserToJson(PaywallUser user) {
        return Utils.gson().toJson(user, User.class);
    }

    @Override
    public PaywallUser converUserFromJson(String jsonStr) {
        return Utils.gson().fromJson(jsonStr, User.class);
    }
}
