/*
 * Supplies the editor's pager with a single page that shows the touch settings screen.
 * createPagerAdapter binds a FragmentStatePagerAdapter to the child fragment manager and the
 * render module's id. Whenever the pager asks for that page, getItem creates a fresh
 * TouchPrefFragment and passes it the module id, the event index read from this fragment's own
 * arguments, and an empty preference key.
 */
package org.lansaza.lib.editor;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import org.lansaza.lockscreen.R;
import org.lansaza.lib.KLog;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.editor.settings.TouchPrefFragment;

public class EditorPagerFragment  extends PagerEditorFragment {

    private final static String TAG = KLog.tagFor(EditorPagerFragment.class);

    static String getLogTag() {
        return TAG;
    }

    @Override
    protected PagerAdapter createPagerAdapter() {
        return new TouchPagerAdapter(getChildFragmentManager(), getRenderModule().getId());
    }

    /**
     * Reads the index from this fragment's arguments; requireArguments throws when none were set,
     * and a missing key yields 0.
     */
    protected int getEventIndex() {
        return  requireArguments().getInt("org.lansaza.args.editor.EVENT_INDEX");
    }

    private class TouchPagerAdapter extends FragmentStatePagerAdapter {

        final String moduleId;

        public TouchPagerAdapter(FragmentManager fm, String moduleId) {
            super(fm);
            this.moduleId = moduleId;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getEditorActivity().getString(R.string.editor_common_touch);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            try {
                // The page is built by reflection, so a failure to instantiate is logged and the
                // method returns null instead of throwing.
                BasePrefFragment fragment = TouchPrefFragment.class.newInstance();
                Bundle args = new Bundle();
                args.putString("org.lansaza.args.editor.MODULE_ID", moduleId);
                args.putInt("org.lansaza.args.editor.EVENT_INDEX", getEventIndex());
                args.putString("org.lansaza.args.editor.PREF_KEY", "");
                fragment.setArguments(args);
                return fragment;
            } catch (java.lang.InstantiationException | IllegalAccessException e) {
                KLog.error(getLogTag(), "Unable to create Animation Fragment", e);
            }
            return null;
        }
    }
}
