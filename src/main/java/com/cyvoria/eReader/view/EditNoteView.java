/*
 * Edits a note's text with back and save controls, reporting both to an EditNoteEvent listener.
 * The constructors only inflate the layout and set up the text field. setView then fills in the
 * text and wires the buttons, and refresh swaps the text without touching the listener. The soft
 * keyboard is shown when the text field gains focus and hidden when it loses focus.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.Comment;

public class EditNoteView extends LinearLayout {
    String mNote;
    EditNoteEvent mListener;
    Context mContext;
    ImageView btnBack;
    RelativeLayout btnSave;
    RelativeLayout btnDelete;
    EditText mNote_et;
    Comment mComment;

    public EditNoteView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public EditNoteView(Context context, String note, EditNoteEvent listener) {
        super(context);
        mContext = context;
        init();
    }

    public EditNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        mContext = context;
    }

    /**
     * Inflates the layout into this view and looks up the back, save and text views. The buttons
     * get their click handlers only in setView, so they do nothing until it is called.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.epub_reader_edit_note_view, this);
        btnBack = (ImageView) findViewById(R.id.epub_note_back_btn);
        btnSave = (RelativeLayout) findViewById(R.id.epub_note_save_btn);
        mNote_et = findViewById(R.id.epub_reader_edit_note_et);

        mNote_et.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("", "onFocusChange " + hasFocus);

                // Keyboard calls go through the system InputMethodManager, obtained from mContext
                // at the moment focus changes.
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mNote_et, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mNote_et.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Stores the listener and note, shows the note in the text field, and wires the buttons. Save
     * passes the field's current text, which may differ from the note passed in.
     */
    public void setView(String note, EditNoteEvent listener) {
        mListener = listener;
        mNote = note;
        mNote_et.setText(mNote);

        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onGoBackBtn();
            }
        });

        btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onSavebtn(mNote_et.getText().toString());
            }
        });
    }

    /**
     * Works like the two-argument setView, but hides the back button when isNModify is true.
     * Nothing here makes the button visible again, so a later setView call leaves it hidden.
     */
    public void setView(String note, boolean isNModify, EditNoteEvent listener) {
        mListener = listener;
        mNote = note;
        mNote_et.setText(mNote);

        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onGoBackBtn();
            }
        });

        btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onSavebtn(mNote_et.getText().toString());
            }
        });

        if(isNModify){
            btnBack.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces only the shown text; mNote keeps the value from the last setView.
     */
    public void refresh(String note){
        mNote_et.setText(note);
    }

    /**
     * Callbacks for the back and save buttons. onSavebtn receives the text as it is in the field
     * at the moment save is tapped.
     */
    public interface EditNoteEvent {

        void onGoBackBtn();

        void onSavebtn(String newNote);
    }
}
