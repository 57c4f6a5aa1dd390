/*
 * Shows the board of one album, taking the album id and name from the launching intent, putting
 * the name next to a back button in the action bar and placing an ALBUMS PlainBoardFragment in the
 * content frame.
 */
package com.brivelin.ui;

import android.os.Bundle;

import com.brivelin.db.model.BoardType;
import com.brivelin.lib.R;
import com.brivelin.ui.board.PlainBoardFragment;

public class AlbumsBoardActivity extends ShakableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_frame);
        // The id is -1 when the launching intent carries no such extra.
        long extraCurrentAlbumID = getIntent().getLongExtra("extra_external_id", -1);
        String sExtraCurrentAlbumID = getIntent().getStringExtra("extra_name");
        UiUtils.configureActionBarWithBackButton(getSupportActionBar(), sExtraCurrentAlbumID);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, PlainBoardFragment.newInstance(extraCurrentAlbumID, BoardType.ALBUMS), null).commit();
    }

}
