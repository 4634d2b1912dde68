/*
 * Stand-in for com.davidmiguel.multistateswitch.State (multi-state-switch, served by no registry
 * here): one option of a MultiStateSwitch, with the text it shows.
 */
package com.davidmiguel.multistateswitch;

public class State {

    final String text;

    public State(String text) {
        this.text = text;
    }
}
