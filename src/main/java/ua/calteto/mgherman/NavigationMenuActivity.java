/*
 * Base activity that gives any subclass a toolbar and a channel navigation drawer as soon as it
 * sets its layout. The setContentView override runs this setup right after inflation. The layout
 * must therefore contain toolbar and drawer_layout views, plus left_drawer and content_frame when
 * there is more than one channel. The application object is cast to AppCore to get the channel
 * list, and a drawer is built only when that list holds two or more channels. Subclasses receive
 * taps through selectDrawerItem, and the highlighted row follows PlayerService's static playback
 * fields.
 */
package ua.calteto.mgherman;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class NavigationMenuActivity extends AppCompatActivity {


    // navigation menu
    protected static final String DRAWER_TAG = "NavigationDrawer";
    protected DrawerLayout mDrawer;
    protected ListView mDrawerList;
    protected Toolbar mToolbar;
    protected AppCore mChannelManager;
    /**
     * Called with the tapped entry. Position 0 is the all-channels entry with a null image, and
     * channel i arrives at position i + 1.
     */
    abstract void selectDrawerItem(DrawerItem item);

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Must run after super so that findViewById can see the new layout's views. Setting
        // content through the other setContentView overloads skips this setup.
        onCreateDrawer();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void onCreateDrawer(){
        setupToolbar();
    }

    private void setupToolbar(){

        mChannelManager = (AppCore)getApplicationContext();
        // With one channel or none, no drawer is built: the action bar is not replaced, the drawer
        // is locked closed, and mDrawer and mDrawerList stay null.
        if (mChannelManager.getChannels().size() > 1) {
            mToolbar = findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);
            final ActionBar ab = getSupportActionBar();
            ab.setHomeAsUpIndicator(R.drawable.ic_menu);
            ab.setDisplayHomeAsUpEnabled(true);
            setupDrawer();
        }else{
            mToolbar = findViewById(R.id.toolbar);
            mToolbar.setMinimumHeight(0);
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

    }

    private void setupDrawer(){
        mDrawer = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        final List<DrawerItem> dataList = new ArrayList<DrawerItem>();

        // The all-channels entry goes first, which shifts every channel down by one position in
        // the list.
        DrawerItem item = new DrawerItem(getString(R.string.all_channels), null);
        dataList.add(item);

        ArrayList<ChannelData> channels =
                ((AppCore) getApplicationContext()).getChannels();

        for (int i=0; i<channels.size(); i++){
            item = new DrawerItem(channels.get(i).getName(), channels.get(i).getLogo());
            dataList.add(item);
            Log.d(DRAWER_TAG, channels.get(i).getName() + " has been added to navigation menu");
        }

        DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(this,
                R.layout.custom_drawer_item, dataList);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // dataList is the same list the adapter shows, so the position maps directly onto
                // the tapped item.
                selectDrawerItem(dataList.get(position));
            }
        });

        final DrawerLayout drawer = mDrawer;
        final ViewGroup mainView = findViewById(R.id.content_frame);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, mToolbar,
                R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View drawerView) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Slides the content along with the drawer. A 300 pixel wide drawer at offset 0.5
                // moves it 150 pixels, and fully open moves it 300.
                mainView.setTranslationX(slideOffset * drawerView.getWidth());
                drawer.bringChildToFront(drawerView);
                drawer.requestLayout();
                // Highlights the all-channels row while PlayerService.playerStarted and checkCall
                // are both false. Otherwise it highlights the current channel, offset by one for
                // the leading entry.
                if (!PlayerService.playerStarted && !PlayerService.checkCall) {
                    mDrawerList.setItemChecked(0, true);
                } else {
                    mDrawerList.setItemChecked(PlayerService.currentChannelNum + 1, true);
                }
            }
        };
        drawer.setDrawerListener(toggle);
    }

    /**
     * Pairs a drawer label with an optional bitmap icon. The all-channels entry has a null icon.
     */
    protected static class DrawerItem {

        String ItemName;
        Bitmap Img;

        public DrawerItem(String itemName, Bitmap img) {
            super();
            this.ItemName = itemName;
            this.Img = img;
        }

        public String getItemName() {
            return ItemName;
        }

        public void setItemName(String itemName) {
            ItemName = itemName;
        }

        public Bitmap getImg() {
            return Img;
        }

        public void setImgResID(Bitmap img) {
            Img = img;
        }

    }

    /**
     * Binds DrawerItems to the custom row layout. The context must be an Activity, because getView
     * casts it to get its LayoutInflater.
     */
    private static class DrawerItemCustomAdapter extends ArrayAdapter<DrawerItem> {

        Context mContext;
        int layoutResourceId;
        List<DrawerItem> data = null;

        public DrawerItemCustomAdapter(Context mContext, int layoutResourceId,
                                       List<DrawerItem> data) {

            super(mContext, layoutResourceId, data);
            this.mContext = mContext;
            this.data = data;
            this.layoutResourceId = layoutResourceId;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View listItem = convertView;

            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            DrawerItemHolder drawerHolder;
            // Recycled rows carry their holder in the view tag, so findViewById runs only when a
            // row is first inflated.
            if(convertView == null){
                drawerHolder = new DrawerItemHolder();
                listItem = inflater.inflate(layoutResourceId, parent, false);

                drawerHolder.ItemName =  listItem.findViewById(R.id.drawer_itemName);
                drawerHolder.icon = listItem.findViewById(R.id.drawer_icon);
                listItem.setTag(drawerHolder);
            }else{
                drawerHolder = (DrawerItemHolder) listItem.getTag();
            }

            DrawerItem drawerItem = data.get(position);
            // The icon and text are set on every bind, so a recycled row never keeps the previous
            // item's content.
            Drawable d = new BitmapDrawable(mContext.getResources(), drawerItem.getImg());
            drawerHolder.icon.setImageDrawable(d);
            drawerHolder.ItemName.setText(drawerItem.getItemName());

            return listItem;

        }

        private class DrawerItemHolder {
            TextView ItemName;
            ImageView icon;
        }
    }

}
