/*
 * Stand-in for com.davidmiguel.multistateswitch.StateListener (served by no registry here): told
 * which state a MultiStateSwitch has selected.
 */
package com.davidmiguel.multistateswitch;

public interface StateListener {

    void onStateSelected(int stateIndex, State state);
}
