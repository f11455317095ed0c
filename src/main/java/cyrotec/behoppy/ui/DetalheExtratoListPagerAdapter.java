/*
 * Feeds a ViewPager one DetalheExtratoFragment per HoStatement, with page position equal to list
 * index. Each page gets the shared user and its own statement as arguments, so pages the state
 * adapter drops and rebuilds get their data back.
 */
package cyrotec.behoppy.ui;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import cyrotec.behoppy.bean.HoStatement;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.utils.RootFragment;

/**
 * One DetalheExtratoFragment per monthly statement, in the order of the month strip.
 */
public class DetalheExtratoListPagerAdapter extends FragmentStatePagerAdapter {

    private HoUser user;
    private ArrayList<HoStatement> statements;

    public DetalheExtratoListPagerAdapter(Resources resources, FragmentManager fm, HoUser user, ArrayList<HoStatement> statements) {
        super(fm);
        this.user = user;
        this.statements = statements;
    }

    @Override
    public Fragment getItem(int position) {
        DetalheExtratoFragment fragment = RootFragment.withArgsUser(new DetalheExtratoFragment(), user);
        fragment.getArguments().putParcelable("statement", statements.get(position));
        return fragment;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages, so an adapter built without statements shows an empty
        // pager instead of failing.
        return statements == null ? 0 : statements.size();
    }
}
