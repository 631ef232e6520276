/*
 * Shows the application's channel list as a table of tiles, three per row, each a quarter of the
 * screen tall. Choosing a channel, by tile or by drawer entry, stores its index in
 * PlayerService.currentChannelNum, opens PlayerActivity with autostart, and finishes this screen.
 * Back asks for confirmation, then stops the player service and ends the process.
 */
package ua.calteto.mgherman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class TileMenuActivity extends NavigationMenuActivity {
    private static final int TILES_IN_COLUMN = 4;
    private static final int TILES_IN_ROW = 3;

    /**
     * Creates a custom tile
     * @param icon is an icon
     * @param text is a description of the icon
     * @return tile with given text and icon
     */
    private RelativeLayout getTile(Bitmap icon, String text){
        // Inflated with no parent, so the layout params from the XML are dropped and the TableRow
        // params below take over.
        final RelativeLayout tile = (RelativeLayout) LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.custom_tile, null, false);
        ImageView iconImageView = tile.findViewById(R.id.tile_icon);
        iconImageView.setImageBitmap(icon);
        TextView tileTextView = tile.findViewById(R.id.tile_text);
        tileTextView.setText(text);
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        // Zero width with weight 1 gives each tile an equal share of the row's weight sum of 3, so
        // a lone tile in the last row still takes one third.
        params.width = 0;
        params.weight = 1.0f;
        // setting height so that no matter how many tiles will be displayed
        // tiles will take 1/4th of a screen (4 - TILES_IN_COLUMN)
        params.height = Utils.getScreenHeightPixels(getApplicationContext())/(TILES_IN_COLUMN);
        tile.setLayoutParams(params);
        return tile;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the menu clears the player-started flag in PlayerService.
        PlayerService.playerStarted = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tile_menu);
        final ArrayList<ChannelData> channels = ((AppCore)getApplicationContext()).getChannels();
        ((AppCore)getApplicationContext()).setCurrentActivity(this.getClass());
        final TableLayout tableLayout = findViewById(R.id.content_frame);

        int k = 0;
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        TableRow row = new TableRow(this);
        row.setLayoutParams(rowParams);
        // The fixed weight sum of three keeps tiles in a short last row from stretching to fill
        // it.
        row.setWeightSum(TILES_IN_ROW);

        //a loop that creates tiles for each channel
        for(int i = 0; i < channels.size(); i++){
            RelativeLayout tile = getTile(channels.get(i).getLogo(), channels.get(i).getName());
            // A final copy of i, so each click handler keeps its own channel index.
            final int channelNum = i;
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayerService.currentChannelNum = channelNum;
                    openPlayerActivity();
                }
            });
            row.addView(tile);
            // A row is added once it holds three tiles or the last channel has been placed: 7
            // channels give rows of 3, 3 and 1. With no channels, no row is added.
            k = (i + 1) % TILES_IN_ROW;
            if(k == 0 || i == channels.size() - 1) {
                tableLayout.addView(row);
                row = new TableRow(this);
                row.setLayoutParams(rowParams);
                row.setWeightSum(TILES_IN_ROW);
            }
        }
    }

    @Override
    public void onBackPressed() {
        final Activity thisActivity = this;
        new AlertDialog.Builder(this).setTitle(R.string.exit)
                .setMessage(R.string.exit2)
                .setNegativeButton(R.string.noo, null)
                .setPositiveButton(R.string.yess, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerService.stopService(thisActivity);
                        thisActivity.finish();
                        // After the service is stopped and the activity finished, System.exit ends
                        // the whole process.
                        System.exit(0);
                    }
                }).create().show();
    }

    private void openPlayerActivity(){
        Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
        intent.putExtra("autostart", true);
        startActivity(intent);
        // Finishing takes the menu off the back stack once the player opens.
        finish();
    }

    @Override
    protected void selectDrawerItem(DrawerItem item) {
        // The all-channels entry only closes the drawer; any other entry is looked up by name.
        if(!getString(R.string.all_channels).equals(item.getItemName())){
            /*
             * finds current item number by it's name on the list
             */
            for(int i = 0; i < mChannelManager.getChannels().size(); i++){
                // The first channel with a matching name wins. If none matches, currentChannelNum
                // keeps its earlier value and the player opens anyway.
                if(mChannelManager.getChannels().get(i).getName().equals(item.getItemName())){
                    PlayerService.currentChannelNum = i;
                    Log.d(DRAWER_TAG, String.format("%d channel item has been selected", i));
                    break;
                }
            }
            openPlayerActivity();
        }
        mDrawer.closeDrawers();
    }
}
