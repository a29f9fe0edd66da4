/*
 * Builds the side menu from six labelled entries and binds them to the list in the host activity's
 * layout. Each tap goes either to the activity's map fragment, which loads a named page in a web
 * view, or to the exit alert. The context passed in must be the MainActivity whose layout holds
 * the list and the drawer. The click listener and the slide listener share lastSelectedView and
 * newSelectedView: a tap records which row should be highlighted, and the next drawer slide moves
 * the highlight from the old row to that one.
 */
package com.elsario.pireasp1.drawer;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elsario.pireasp1.MainActivity;
import com.elsario.pireasp1.R;

import java.util.ArrayList;
import java.util.List;

public class TheDrawer {

    private CustomDrawerAdapter mAdapter;
    public DrawerLayout drawer;
    List<DrawerItem> dataList;
    Context localContext;
    private MainActivity mainActivity;
    /**
     * lastSelectedView is the row currently highlighted, and newSelectedView is the row to
     * highlight on the next slide; both stay null until the drawer first slides.
     */
    public View lastSelectedView, newSelectedView;
    public ListView mDrawerList;

    public TheDrawer (Context context) {
        localContext = context;
        // The cast throws ClassCastException unless the context is MainActivity.
        mainActivity = (MainActivity) localContext;
        // The list must be in the activity's layout, because addDrawerItems calls setAdapter on
        // it.
        mDrawerList = (ListView) mainActivity.findViewById(R.id.navList);
        addDrawerItems();
    }

    private void addDrawerItems() {
        // The order matters, because list positions follow it: index 1 is the map entry, which the
        // slide listener highlights first.
        dataList = new ArrayList<DrawerItem>();
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_profile), R.drawable.dr_profile));
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_map), R.drawable.dr_map));
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_history), R.drawable.dr_history));
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_info), R.drawable.dr_info));
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_help), R.drawable.dr_help));
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_exit), R.drawable.dr_exit));

        // Each row is drawn from custom_drawer_item, using the entries in dataList.
        mAdapter = new CustomDrawerAdapter(localContext, R.layout.custom_drawer_item, dataList);

        drawer = (DrawerLayout) mainActivity.findViewById(R.id.drawer_layout);

        mDrawerList.setAdapter(mAdapter);
        // The drawer is passed in so the click handler can close it after a tap.
        setItemClickListener(drawer);
        setDrawerOpenCloseListener(drawer);
    }

    /**
     * Interactivity of each drawer item
     */
    private void setItemClickListener(final DrawerLayout drawer) {
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int clickedItemPosition, long id) {

                    // A tap on the row already highlighted does nothing, and the drawer stays
                    // open.
                    if (lastSelectedView != view) {

                        // check the clicked item
                        String checkedItem = dataList.get(clickedItemPosition).ItemName;
                        // perform the command
                        if (checkedItem.equals(localContext.getString(R.string.sidebar_profile))) {
                            // The boolean from loadOnWebview decides where the highlight goes:
                            // true moves it to the tapped row, and false keeps the previous row.
                            newSelectedView = mainActivity.mapFragment.loadOnWebview("profile") ? view : lastSelectedView;
                        } else if (checkedItem.equals(localContext.getString(R.string.sidebar_map))) {
                            newSelectedView = mainActivity.mapFragment.loadOnWebview("map") ? view : lastSelectedView;
                        } else if (checkedItem.equals(localContext.getString(R.string.sidebar_history))) {
                            newSelectedView = mainActivity.mapFragment.loadOnWebview("history") ? view : lastSelectedView;
                        } else if (checkedItem.equals(localContext.getString(R.string.sidebar_info))) {
                            newSelectedView = mainActivity.mapFragment.loadOnWebview("info") ? view : lastSelectedView;
                        } else if (checkedItem.equals(localContext.getString(R.string.sidebar_help))) {
                            newSelectedView = mainActivity.mapFragment.loadOnWebview("help") ?  view : lastSelectedView;
                        } else if (checkedItem.equals(localContext.getString(R.string.sidebar_exit))){
                            // Exit leaves newSelectedView unchanged, so the highlight does not
                            // move.
                            mainActivity.useExitAlert();
                        }
                        // Closing the drawer makes it slide, and that slide runs onDrawerSlide,
                        // which applies the highlight recorded above.
                        drawer.closeDrawers();
                    }
                }
        });
    }

    /** override the DrawerListener's methods to get informed for the open/close states of the drawer
     * so we can highlight or not the clicked item */
    private void setDrawerOpenCloseListener(DrawerLayout drawer) {
        if (drawer != null) {
            drawer.setDrawerListener( new DrawerLayout.DrawerListener()   {

                @Override
                public void onDrawerStateChanged(int newState) {
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // The first slide highlights row 1, the map entry, and marks it as both the
                    // last and the new selection.
                    if (newSelectedView == null) {   // first time
                        lastSelectedView = mDrawerList.getChildAt(1);   // the map item is highlighted initially
                        newSelectedView = mDrawerList.getChildAt(1);
                        lastSelectedView.setBackgroundResource(R.color.almost_transparent_color);
                    } else {
                        // This covers a tap that loaded a page before the drawer ever slid, when
                        // no row has been highlighted yet.
                        if (lastSelectedView == null)
                            lastSelectedView = mDrawerList.getChildAt(1);
                        lastSelectedView.setBackgroundResource(R.color.transparent_color);      // last deactivate
                        newSelectedView.setBackgroundResource(R.color.almost_transparent_color); // new activate
                        // onDrawerSlide fires many times in one gesture; after the first call both
                        // fields point to the same row, so later calls just reapply its highlight.
                        lastSelectedView = newSelectedView;   // assign new one
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                }
            });
        }
    }
}
