/*
 * Stand-in for com.davidmiguel.multistateswitch.MultiStateSwitch (served by no registry here): a
 * row of equal segments, one per state, of which one is selected; tapping a segment or calling
 * selectState selects it and tells every StateListener.
 */
package com.davidmiguel.multistateswitch;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MultiStateSwitch extends LinearLayout {

    private final List<State> states = new ArrayList<>();
    private final List<StateListener> listeners = new ArrayList<>();

    public MultiStateSwitch(Context context) {
        this(context, null);
    }

    public MultiStateSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addStatesFromStrings(List<String> texts) {
        for (String text : texts) {
            final int index = states.size();
            State state = new State(text);
            states.add(state);
            TextView segment = new TextView(getContext());
            segment.setText(state.text);
            segment.setGravity(Gravity.CENTER);
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(Color.DKGRAY));
            background.addState(new int[0], new ColorDrawable(Color.LTGRAY));
            segment.setBackground(background);
            segment.setTextColor(Color.BLACK);
            segment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectState(index);
                }
            });
            addView(segment, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public void selectState(int index) {
        if (index < 0 || index >= states.size()) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            TextView segment = (TextView) getChildAt(i);
            segment.setSelected(i == index);
            segment.setTextColor(i == index ? Color.WHITE : Color.BLACK);
        }
        for (StateListener listener : listeners) {
            listener.onStateSelected(index, states.get(index));
        }
    }
}
