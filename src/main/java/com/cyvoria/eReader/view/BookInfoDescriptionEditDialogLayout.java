package com.cyvoria.eReader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.books.BookInfoDescriptionEditFragment;

/**
 * The content of BookInfoDescriptionEditDialog: the description editor of
 * BookInfoDescriptionEditFragment (same layout), with save handing the whole text to the listener
 * and back leaving it unchanged.
 */
public class BookInfoDescriptionEditDialogLayout extends LinearLayout {

    private final EditText mContentEt;

    public BookInfoDescriptionEditDialogLayout(Context context, String description,
                                               final BookInfoDescriptionEditFragment.BookDescriptionEditListener listener) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.reader_book_description_edit_layout, this, true);
        mContentEt = findViewById(R.id.reader_edit_book_description_et);
        String text = description != null ? description : "";
        mContentEt.setText(text);
        mContentEt.setSelection(text.length());

        findViewById(R.id.reader_edit_book_description_save_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (listener != null) listener.onClickSave(String.valueOf(mContentEt.getText()));
            }
        });
        findViewById(R.id.reader_edit_book_description_back_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (listener != null) listener.onClickBack();
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
    }
}
