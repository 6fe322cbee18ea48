/*
 * Shows a fixed HTML text in a single text view, using a link movement method so that any links in
 * the text can be tapped.
 */
package com.dravorio.demo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravorio.demo.R;

public class FranchisingFragment extends Fragment {

    TextView franchising;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_franchising, container, false);

        franchising = (TextView) view.findViewById(R.id.tvFranchising);

        // Makes links rendered by Html.fromHtml respond to taps; the text set below contains none.
        franchising.setMovementMethod(LinkMovementMethod.getInstance());
        franchising.setText(Html.fromHtml("hello!"));

        return view;
    }
}
