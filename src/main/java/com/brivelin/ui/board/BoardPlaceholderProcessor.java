/*
 * Shows the board's empty-list caption: the empty text when there is no data and a loading text
 * while data loads. The caption view is found once in initialize() and then read through a weak
 * reference.
 */
package com.brivelin.ui.board;

import android.view.View;

import com.brivelin.lib.R;
import com.brivelin.ui.widget.ListPlaceholderProcessor;
import com.brivelin.ui.widget.PFTextView;

import java.lang.ref.WeakReference;

class BoardPlaceholderProcessor extends ListPlaceholderProcessor {

    private WeakReference<PFTextView> captionRef;
    
    public BoardPlaceholderProcessor(View placeholder) {
        super(placeholder);
    }
    
    @Override
    public void initialize() {
        final View placeholder = getPlaceholder();
        if (placeholder != null) {
            // The weak reference lets the text view be collected together with the placeholder.
            // Once that happens, empty() and loading() silently do nothing.
            captionRef = new WeakReference<PFTextView>((PFTextView)placeholder.findViewById(R.id.board_empty_text));
        }
    }
    
    @Override
    public void empty() {
        final PFTextView caption = captionRef.get();
        if (caption != null) {
            caption.setText(R.string.board_empty_text);
        }
    }

    @Override
    public void loading() {
        final PFTextView caption = captionRef.get();
        if (caption != null) {
            caption.setText(R.string.loading);
        }
    }

}
