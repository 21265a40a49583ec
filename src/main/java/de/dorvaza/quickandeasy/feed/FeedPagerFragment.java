/*
 * Hosts the pager for one product's feed. onCreateView inflates the ViewPager and reads the
 * product id from the PRODUCT_ID argument, and onActivityCreated then fills the pager with a
 * FeedPagerAdapter. reloadPages swaps in a fresh adapter, so every page runs its query again,
 * while the selected page is kept.
 */
package de.dorvaza.quickandeasy.feed;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;

/**
 * Fragment mit einem ViewPager für die Feed-Einträge eines Produkts, bei dem mehrere Seiten existieren:
 * Alle, gelesene oder ungelesene Inhalte.
 */
public class FeedPagerFragment extends Fragment {
    private static final String TAG = FeedPagerFragment.class.getSimpleName();
    
    // Widget in der Activity-Fragment-Hierarchie
    public ViewPager pager;
    
    public String productId;
    
    // Lade alle Seiten des Pagers neu
    public final void reloadPages() {
        // The selected index is saved before the adapter swap so that the same page is shown again
        // afterwards.
        int current = pager.getCurrentItem();
        pager.setAdapter(new FeedPagerAdapter((MainActivity) getActivity(), productId));
        pager.setCurrentItem(current);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Die Seiten werden erst hier erzeugt, da getActivity() dann die Activity liefert
        reloadPages();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = (ViewPager) inflater.inflate(R.layout.feed_view_pager, container, false);
        
        Bundle arguments = getArguments();
        productId = arguments.getString("PRODUCT_ID");
        
        return pager;
    }
    
    @Override
    public void onStop() {
        // Undoes the flat action bar that the FeedPagerAdapter constructor set.
        super.onStop();
        
        ((MainActivity) getActivity()).getSupportActionBar().setElevation(24f);
    }
}
