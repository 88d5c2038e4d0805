/*
 * The subscriptions of the paywall stand-ins (MG2, Piano VX, Recurly): which known reader has
 * bought which product (an MG2 entitlement code, a Piano resource id, a Recurly plan). The data
 * files hold readers only; a subscription exists once a test has added it through
 * StandInServer.entitle, for as long as that server runs.
 */
package com.newssynergy.farm.stubs.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Subscriptions {

    private final Set<String> held = ConcurrentHashMap.newKeySet();

    void add(String reader, String product) {
        held.add(reader + "\n" + product);
    }

    boolean has(String reader, String product) {
        return held.contains(reader + "\n" + product);
    }
}
