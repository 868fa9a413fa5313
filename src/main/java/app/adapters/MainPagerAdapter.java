/*
 * Supplies a two-page ViewPager with a RecordFragment at index 0 and a RecordsFragment at index 1.
 * Both fragments are created in the constructor. instantiateItem replaces the stored references
 * with whatever the FragmentManager returns, so after a restore getFirstPage and getSecondPage
 * return the fragments actually attached, not the ones built in the constructor.
 */
package app.adapters;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.dialogs.RecordFragment;
import app.dialogs.RecordsFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    private final int firstPageIndex = 0, secondPageIndex = 1;

    private RecordFragment firstPage;
    private RecordsFragment secondPage;

    public MainPagerAdapter(FragmentManager fragmentManager, Bundle savedInstanceState) {
        super(fragmentManager);

        // setRetainInstance(true) keeps these fragment instances across configuration changes.
        firstPage = new RecordFragment();
        firstPage.setRetainInstance(true);

        secondPage = new RecordsFragment();
        secondPage.setRetainInstance(true);
    }

    @Override
    public Fragment getItem(int position) {

        // Any position other than 0 or 1 yields null.
        Fragment f = null;

        switch (position) {
            case firstPageIndex:
                f = firstPage;

                break;
            case secondPageIndex:
                f = secondPage;

                break;
            default:
                break;
        }

        return f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        switch (position) {
            case firstPageIndex:
                // super.instantiateItem can hand back a fragment the FragmentManager already
                // holds, for example after the activity is recreated, without calling getItem.
                // Storing its result keeps the field pointing at the live page.
                firstPage = (RecordFragment) super.instantiateItem(container, position);
                return firstPage;
            case secondPageIndex:
                secondPage = (RecordsFragment) super.instantiateItem(container, position);
                return secondPage;
        }
        return null;
    }

    public RecordsFragment getSecondPage() {
        return (RecordsFragment) getItem(secondPageIndex);
    }

    public RecordFragment getFirstPage() {
        return (RecordFragment) getItem(firstPageIndex);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are 1-based: position 0 gives "OBJECT 1".
        return "OBJECT " + (position + 1);
    }
}
