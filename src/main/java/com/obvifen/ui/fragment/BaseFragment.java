package com.obvifen.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's pages. onCreateView builds the page with initView and then wires it with
 * initEvent. onLazyLoad runs once, the first time the page is shown: in a ViewPager when it first
 * is the current page of a resumed screen, elsewhere when it first resumes.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Set once and never cleared here, so onLazyLoad runs at most once per instance, even if the
     * view is rebuilt.
     */
    private boolean lazyLoaded;

    public abstract View initView(LayoutInflater inflater, @Nullable ViewGroup container);

    public abstract void initEvent();

    public abstract void onLazyLoad();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = initView(inflater, container);
        // Runs after initView so the views exist. getView() is still null until onCreateView
        // returns, so initEvent must use the views initView kept.
        initEvent();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A ViewPager may set the hint before the page resumes. isResumed then defers the load to
        // onResume.
        lazyLoad();
    }

    @Override
    public void onResume() {
        super.onResume();
        lazyLoad();
    }

    private void lazyLoad() {
        // Outside a ViewPager the hint keeps its default of true, so the first resume loads.
        if (!lazyLoaded && getUserVisibleHint() && isResumed()) {
            lazyLoaded = true;
            onLazyLoad();
        }
    }
}
