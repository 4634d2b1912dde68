/*
 * Stand-in for com.fortysevendeg.swipelistview.BaseSwipeListViewListener (android-swipelistview,
 * served by no registry here): the callbacks SwipeListView reports through, each doing nothing
 * until a caller overrides it.
 */
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {

    /** A row's front view has started to slide open; action is the swipe mode in force. */
    public void onStartOpen(int position, int action, boolean right) {
    }

    /** A row has finished opening. */
    public void onOpened(int position, boolean toRight) {
    }

    /** A row's front view has started to slide back. */
    public void onStartClose(int position, boolean right) {
    }

    /** A row has finished closing. */
    public void onClosed(int position, boolean fromRight) {
    }

    /** The front view of a row was tapped. */
    public void onClickFrontView(int position) {
    }

    /** The uncovered back view of an open row was tapped. */
    public void onClickBackView(int position) {
    }
}
