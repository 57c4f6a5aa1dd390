/*
 * Navigation adapter whose rows show the item text in text1 and a matching secondary string in
 * text2, in both the closed view and the drop-down list. Primary and secondary lists are paired by
 * index, so the secondary list needs at least as many entries as the primary one. The initTag
 * overrides make every holder built through the base class the subclass type, and getView and
 * getDropDownView rely on that when casting the tag.
 */
package com.brivelin.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class NavAdapterWithSubCaption extends NavAdapter {

    private ArrayList<CharSequence> mSecondaryObjects;

    public ArrayList<CharSequence> getSecondaryObjects() {
        return mSecondaryObjects;
    }

    public void setSecondaryItems(ArrayList<CharSequence> mSecondaryObjects) {
        this.mSecondaryObjects = mSecondaryObjects;
    }

    public NavAdapterWithSubCaption(Context context, int textViewResourceId, ArrayList<CharSequence> objects, ArrayList<CharSequence> secondaryObjects) {
        // The null header is never shown, because getViewCaption is overridden to return the item
        // itself.
        super(context, textViewResourceId, objects, null);
        this.mSecondaryObjects = secondaryObjects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The base adapter builds drop-down views apart from getView, so such a view may have no
        // holder yet, and both captions are set here.
        View view = super.getDropDownView(position, convertView, parent);
        if (view != null) {
            NavAdapterViewHolderWithSubCaption holder = (NavAdapterViewHolderWithSubCaption) view.getTag();
            if (holder == null) {
                holder = (NavAdapterViewHolderWithSubCaption) initTag(view);
                view.setTag(holder);
            }
            holder.subcaption.setText(getSecondaryItem(position));
            holder.headerCaption.setText(getItem(position));
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView has already tagged the view through the overridden initTag, so the tag is
        // the subclass holder.
        View view = super.getView(position, convertView, parent);
        if (view != null) {
            NavAdapterViewHolderWithSubCaption holder = (NavAdapterViewHolderWithSubCaption) view.getTag();
            holder.subcaption.setText(getSecondaryItem(position));
        }
        return view;
    }

    /************************************************************************************/
    /** View Holder **/
    /************************************************************************************/

    @Override
    protected NavAdapterViewHolder initTag(View v) {
        return initTag(v, new NavAdapterViewHolderWithSubCaption());
    }

    @Override
    protected NavAdapterViewHolder initTag(View v, NavAdapterViewHolder holder) {
        // The holder passed in must be a NavAdapterViewHolderWithSubCaption; the base call fills
        // text1 and this line adds text2.
        NavAdapterViewHolderWithSubCaption h = (NavAdapterViewHolderWithSubCaption) super.initTag(v, holder);
        h.subcaption = (TextView) v.findViewById(android.R.id.text2);
        return holder;
    }

    protected class NavAdapterViewHolderWithSubCaption extends NavAdapterViewHolder {
        private TextView subcaption;

        public NavAdapterViewHolderWithSubCaption(TextView headerCaption, TextView subcaption) {
            super(headerCaption);
            this.subcaption = subcaption;
        }

        public NavAdapterViewHolderWithSubCaption() {
            super();
        }
    }

    /************************************************************************************/
    /** Spinner functions **/
    /************************************************************************************/

    public CharSequence getSecondaryItem(int position) {
        // Bounds are checked against the primary count, so position 3 with 3 items returns an
        // empty caption instead of indexing the list.
        return (position >= 0 && position < getCount() ? mSecondaryObjects.get(position) : "");
    }

    @Override
    public CharSequence getViewCaption(int position) {
        return (position >= 0 && position < getCount() ? getItem(position) : "");
    }
}
