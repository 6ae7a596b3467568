/*
 * Pairs a target state with a Callable to run; both are fixed at construction and can only be read
 * through the two getters.
 */
package com.altabex.smartvpn.ppp;

import com.altabex.smartvpn.utils.Constants;

import java.util.concurrent.Callable;

class FsmAction {

    private final Callable<Void> action;
    private final Constants.States nextState;

    public FsmAction(Constants.States nextState, Callable<Void> action) {
        this.action = action;
        this.nextState = nextState;
    }

    public Callable<Void> getAction() {
        return action;
    }

    public Constants.States getNextState() {
        return nextState;
    }
}
