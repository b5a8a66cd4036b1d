package com.norvotix.sdk.ui.fragment;

import com.obvifen.ui.fragment.BaseFragment;

/**
 * Base of the SDK's pages: the app's BaseFragment (initView then initEvent in onCreateView, and
 * onLazyLoad once when the page is first shown).
 */
public abstract class NorvoTixBaseFragment extends BaseFragment {
}
