/*
 * Builds one page of the welcome slideshow from a page number passed in through the fragment's
 * arguments. The static factory stores the number in a bundle, onCreate reads it back, and
 * onCreateView picks the layout from it, so the page survives the framework recreating the
 * fragment. Pages 0 to 2 are plain layouts. Any other number, including a negative one, gets the
 * last layout, whose image and button depend on the pre-signup partner and call back into the
 * hosting WelcomeSlideActivity.
 */
package com.brivelin.ui.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.brivelin.lib.R;
import com.brivelin.utils.Partnerships;

/**
 * Fragment that shows the different components of the welcome slide.
 *
 */

public class WelcomeFragment extends Fragment {
	private static final String ARG_PAGE = "page";
	private int mPageNumber;
	
	/**
	 * Use this instead of the constructor, because onCreate reads the page only from the
	 * arguments; a fragment built with plain new has no argument bundle there.
	 */
	public static WelcomeFragment create(int pageNumber) {
		WelcomeFragment fragment = new WelcomeFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPageNumber = this.getArguments().getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView;
		switch (mPageNumber) {
		case 0:
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_1, container, false);
			break;
		case 1:
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_2, container, false);
			break;
		case 2:
			rootView =(ViewGroup) inflater.inflate(R.layout.fragment_welcome_3, container, false);
			break;
		// Catches every number except 0, 1 and 2. The AIRTEL check runs first, so a user matching
		// both partners gets its image; with no match, the layout's own image stays.
		default:
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_4, container, false);
			ImageView image = (ImageView) rootView.findViewById(R.id.image_try_it_for_free);
			if (Partnerships.belongsToPartnerPreSignup(getActivity(), Partnerships.Partner.AIRTEL)) {
				image.setImageDrawable(getResources().getDrawable(R.drawable.plans_in));
			}
			else if (Partnerships.belongsToPartnerPreSignup(getActivity(), Partnerships.Partner.GLOBE)) {
				image.setImageDrawable(getResources().getDrawable(R.drawable.plans_globe));
			}
			
			// Both listeners cast the host activity to WelcomeSlideActivity, so this page works
			// only inside that activity.
			image.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((WelcomeSlideActivity)getActivity()).actionTryItForFree("image");
					}
				}
			);
				
			Button button = (Button) rootView.findViewById(R.id.button_try_it_for_free);
			if (Partnerships.belongsToPartnerPreSignup(getActivity(), Partnerships.Partner.GLOBE)) {
				button.setText(R.string.sign_up);
			}
			
			button.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((WelcomeSlideActivity)getActivity()).actionTryItForFree("main_button");
					}
				}
			);
		}
		
		return rootView;
	}
	
	public int getPageNumber() {
		return mPageNumber;
	}
}
