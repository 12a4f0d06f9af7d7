/*
 * Lays out a module editor as pages behind a tab strip. onCreateView inflates the pager layout,
 * gives the pager the adapter the subclass builds, and binds the tabs to the pager, which keeps
 * the selected tab and the visible page in step.
 */
package org.lansaza.lib.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.lansaza.lib.R;
import org.lansaza.lib.render.RenderModule;

/**
 * An editor screen of one module whose pages, one per tab, come from {@link #createPagerAdapter()}.
 */
public abstract class PagerEditorFragment extends ModuleEditorFragment {

    protected abstract PagerAdapter createPagerAdapter();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kw_fragment_pager, container, false);
        ViewPager pager = view.findViewById(R.id.pager);
        // createPagerAdapter runs on every view creation, so each new view gets a fresh adapter.
        pager.setAdapter(createPagerAdapter());
        TabLayout tabs = view.findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);
        return view;
    }

    @Nullable
    public RenderModule getRenderModule() {
        return getModule();
    }
}
