/*
 * Edit-mode contract for board adapters: switching edit and quick-edit modes and keeping a
 * selection of items by local database id.
 */
package com.brivelin.ui.board.widget;

import com.brivelin.ui.board.EditableBoardFragment;

import java.util.List;

public interface EditableBoardAdapter {

    void setEditMode(boolean isEditMode);

    boolean isInEditMode();

    List<Long> getSelectedLocalDbIds();

    boolean addSelectedLocalDbId(Long itemId);

    boolean removeSelectedLocalDbId(Long itemId);

    boolean isQuickEditMode();

    /**
     * Receives the fragment that starts quick edit; ChronicleCellAdapter ignores it.
     */
    void startQuickEditMode(EditableBoardFragment boardFragment);

    boolean hasSelectedLocalDbId(Long itemId);

    void resetItemsSelection();

    boolean hasSelectedItems();
}
