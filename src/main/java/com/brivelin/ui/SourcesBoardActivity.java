/*
 * Opens a board of items for one source. It reads the source id and name that SourcesFragment puts
 * in the intent, shows the name as the action bar title and hosts a PlainBoardFragment of type
 * SOURCES.
 */
package com.brivelin.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brivelin.db.model.BoardType;
import com.brivelin.lib.R;
import com.brivelin.ui.board.PlainBoardFragment;

public class SourcesBoardActivity extends ShakableActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		
		Fragment plainBoardFragment = null;
		// An intent without an id passes -1 on to the fragment.
		long extraCurrentSourceID = getIntent().getLongExtra("extra_external_id", -1L);
		String sExtraCurrentSourceID = getIntent().getStringExtra("extra_name");

		UiUtils.configureActionBarWithBackButton(getSupportActionBar(), sExtraCurrentSourceID);

		plainBoardFragment = PlainBoardFragment.newInstance(extraCurrentSourceID, BoardType.SOURCES);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, plainBoardFragment, null).commit();
	}
}
