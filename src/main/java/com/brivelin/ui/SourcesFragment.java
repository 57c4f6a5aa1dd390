/*
 * Lists the user's sources in a grid and in an action-bar spinner, whose entries after the first
 * map onto SourceAdapter's items. Picking a source from either opens SourcesBoardActivity with its
 * id and name, while the facebook entry starts a Facebook login, whose result goes to the active
 * Facebook session in onActivityResult. A content observer on label and item updates refreshes the
 * adapter from onCreate to onDestroy, while the adapter's database listeners run between onResume
 * and onPause.
 */
package com.brivelin.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.facebook.Session;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.brivelin.alert.AlertAwareFragment;
import com.brivelin.lib.R;
import com.brivelin.model.Source;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.adapter.NavAdapter;
import com.brivelin.ui.adapter.SourceAdapter;
import com.brivelin.ui.widget.ActionBarFragment;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.ArrayList;
import java.util.Comparator;

public class SourcesFragment extends AlertAwareFragment implements ActionBarFragment {

	private SourceAdapter oSourcesAdapter;
	private GridView oSourcesGridView;
	private NavAdapter navSourceList;
	private View mRootView;
	private ContentObserver sourcesContentObserver;
	private ContentResolver resolver;
	private IcsSpinner spinner;

	/**
	 * Entries in the spinner ahead of the sources: position 0 is skipped, so spinner position 3
	 * maps to adapter item 2.
	 */
	private static final int AMOUNT_OF_ADDITIONAL_FIELDS_IN_NAV_LIST = 1;

	@Override
	protected int getTopBarAlertLayoutContainer() {
		return R.id.top_alert_layout;
	}

	@Override
	protected int getBottomBarAlertLayoutContainer() {
		return R.id.bottom_alert_layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init content observer for notify source board when labels or items are updated
		resolver = getSherlockActivity().getContentResolver();
		// The Handler is made on the thread running onCreate, the main thread, so onChange and the
		// refresh run there; the null checks skip changes that arrive after detaching or before
		// onCreateView has built the adapter.
		sourcesContentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				if (getSherlockActivity() != null && oSourcesAdapter != null) {
					oSourcesAdapter.refreshData();
				}
			}
		};
		resolver.registerContentObserver(BriveLinContract.Labels.CONTENT_URI_UPDATE, true, sourcesContentObserver);
		resolver.registerContentObserver(BriveLinContract.Items.CONTENT_URI_UPDATE, true, sourcesContentObserver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.setHasOptionsMenu(true);

		mRootView = inflater.inflate(R.layout.fragment_sources, null);
		oSourcesGridView = (GridView)mRootView.findViewById(R.id.sources_gridview);
		oSourcesGridView.setEmptyView((RelativeLayout)mRootView.findViewById(R.id.sources_loading));
		navSourceList =
		        new NavAdapter(getSherlockActivity(), R.layout.spinner_dropdown_item_header, new ArrayList<CharSequence>(), getString(R.string.sources_all_sources));
		navSourceList.setDropDownViewResource(R.layout.spinner_dropdown_item);
		// Image loading pauses while the grid scrolls or flings and resumes when it stops.
		oSourcesGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

		updateFront();

		return mRootView;
	}

	@Override
	public void prepareActionBar() {
		SherlockFragmentActivity oActivity = getSherlockActivity();

		// Sources
		View mMenuCustomNav = LayoutInflater.from(oActivity).inflate(R.layout.actionbar_board, null);
		spinner = (IcsSpinner)mMenuCustomNav.findViewById(R.id.spinner);
		spinner.setAdapter(navSourceList);

		spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

			public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
				// Position 0 is not a source and does nothing; onResume moves the spinner back
				// there.
				if(position!=0) {
					MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent("sources_topbar_selected");					
					Source oSelectedSource = (Source) oSourcesAdapter.getItem(position - AMOUNT_OF_ADDITIONAL_FIELDS_IN_NAV_LIST);
					long labelId = oSelectedSource.getId();
					String caption = oSelectedSource.getName();
					// The entry with id -2 and name facebook starts the Facebook login instead of
					// opening a board.
					if (labelId == -2 && "facebook".equals(caption)) {
						onClickFacebookLogin();
					} else {
						Intent i = new Intent(getActivity(), SourcesBoardActivity.class);
						i.putExtra("extra_name", caption);
						i.putExtra("extra_external_id", labelId);
						startActivity(i);
						getSherlockActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);	
					}
				}
			}

			public void onNothingSelected(IcsAdapterView<?> parent) {

			}
		});

		oActivity.getSupportActionBar().setCustomView(mMenuCustomNav, new ActionBar.LayoutParams(Gravity.CENTER));
	}

	/*
	 * And now we glue all the data together in the front
	 */
	private void updateFront() {

		// Sources
		Context mcontext = getSherlockActivity().getApplicationContext();
		// The adapter gets the application context and the spinner's NavAdapter, and its database
		// listeners are started here as well as in onResume.
		oSourcesAdapter = new SourceAdapter(mcontext, navSourceList);
		if(oSourcesAdapter != null)
			oSourcesAdapter.initDBListeners();
		oSourcesGridView.setAdapter(oSourcesAdapter);
		oSourcesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A negative id starts the Facebook login rather than opening a board; unlike the
				// spinner, any negative id does this, not just -2 named facebook.
				if (id >= 0) {
				MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent("sources_source_click");	
					Intent i = new Intent(getActivity(), SourcesBoardActivity.class);
					i.putExtra("extra_external_id", id);
					i.putExtra("extra_name", ((Source) oSourcesAdapter.getItem(position)).getName());
					startActivity(i);
					getSherlockActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
				} else {
					onClickFacebookLogin();
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		if(spinner != null) {
			// Putting the spinner back on its first entry means that picking the same source again
			// after returning still counts as a new selection.
			spinner.setSelection(0);
		}

		if(oSourcesAdapter != null)
			oSourcesAdapter.initDBListeners();
	}

	@Override
	public void onPause() {
		// Pairs with initDBListeners in onResume.
		if(oSourcesAdapter != null)
			oSourcesAdapter.removeDBListeners();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The observer registered in onCreate stays registered across pauses and is dropped here.
		if (getSherlockActivity() != null)
			resolver.unregisterContentObserver(sourcesContentObserver);
		super.onDestroy();
	}

	/**
	 * Orders sources newest first by itemsInfo.lastModified: a source modified at 200 sorts before
	 * one at 100, and equal times compare as 0.
	 */
	public class timeComparable implements Comparator<Source> {
		@Override
		public int compare(Source o1, Source o2) {
			return o1.itemsInfo.lastModified > o2.itemsInfo.lastModified ? -1 : (o1.itemsInfo.lastModified == o2.itemsInfo.lastModified) ? 0 : 1;
		}
	}

	private void onClickFacebookLogin() {
		MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent("sources_facebook_click");
		FacebookSignInController.callFacebookLogin(getActivity());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the login result to the active Facebook session so that the login started in
		// onClickFacebookLogin can complete.
		Session.getActiveSession().onActivityResult(getSherlockActivity(), requestCode, resultCode, data);
	}
}
