/*
 * Shows an array of Emoticon items in a grid and reports the tapped item to a listener. The
 * factory methods store the array and a system-default flag in the fragment arguments.
 * onViewCreated reads them back into fields and builds an EmojiAdapter from them. The listener is
 * set explicitly or, on attach, taken from the host activity or parent fragment, and it is cleared
 * on detach.
 */
package com.netease.bluebox.emoji;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.netease.bluebox.R;
import com.netease.bluebox.fragment.BaseFragment;

import unnamed.Emoticon;
import unnamed.EmojiAdapter;

public class KzEmojiGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private Emoticon[] emojis;
    private OnEmojiSelectedListener listener;
    private boolean useSystemDefaults = true;

    public static KzEmojiGridFragment newInstance(Emoticon[] emojis) {
        // Always requests system-default emoji for the adapter.
        return newInstanceWithDefaults(emojis, true);
    }

    /**
     * Set listener for emoji selections
     * @param onEmojiSelectedListener listener
     * @return this fragment
     */
    public KzEmojiGridFragment setOnEmojiSelectedListener(OnEmojiSelectedListener onEmojiSelectedListener) {
        this.listener = onEmojiSelectedListener;
        return this;
    }

    /**
     * The keys written here are the ones onViewCreated reads back, so both must change together.
     */
    protected static KzEmojiGridFragment newInstanceWithDefaults(Emoticon[] emojis, boolean useSystemDefaults) {
        KzEmojiGridFragment fragment = new KzEmojiGridFragment();
        Bundle args = new Bundle();
        args.putParcelableArray("emojicons", emojis);
        args.putBoolean("useSystemDefaults", useSystemDefaults);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.emojicon_grid, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        GridView gridView = (GridView) view.findViewById(R.id.Emoji_GridView);
        Bundle bundle = getArguments();
        if (bundle == null) {
            useSystemDefaults = true;
        } else {
            Parcelable[] parcelables = bundle.getParcelableArray("emojicons");
            // The bundle returns a Parcelable[], which need not be an Emoticon[] at runtime, so
            // each element is cast on its own into a new array.
            emojis = new Emoticon[parcelables.length];
            for (int i = 0; i < parcelables.length; i++) {
                emojis[i] = (Emoticon) parcelables[i];
            }
            useSystemDefaults = bundle.getBoolean("useSystemDefaults");
        }
        gridView.setAdapter(new EmojiAdapter(view.getContext(), emojis, useSystemDefaults));
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArray("emojicons", emojis);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity takes precedence over the parent fragment, and either one replaces a
        // listener given earlier through setOnEmojiSelectedListener.
        if (activity instanceof OnEmojiSelectedListener) {
            listener = (OnEmojiSelectedListener) activity;
        } else if (getParentFragment() instanceof OnEmojiSelectedListener) {
            listener = (OnEmojiSelectedListener) getParentFragment();
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The item is whatever the adapter holds at the clicked position, cast to Emoticon.
            // Clicks while no listener is set are dropped.
            listener.onEmojiSelected((Emoticon) parent.getItemAtPosition(position));
        }
    }

    public interface OnEmojiSelectedListener {
        void onEmojiSelected(Emoticon emoticon);
    }

    @Override
    public String getPageName() {
        return null;
    }
}
