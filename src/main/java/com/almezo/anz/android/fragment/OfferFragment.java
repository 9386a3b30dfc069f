/*
 * Inflates the offer layout as the fragment's view and adds no listeners, data or state of its
 * own.
 */
package com.almezo.anz.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.almezo.android.library.base.BaseFragment;
import com.almezo.anz.android.R;

public class OfferFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_offer, container, false);
        return view;
    }
}
