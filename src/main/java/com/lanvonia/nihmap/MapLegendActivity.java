/*
 * Screen that only shows the map_legend_dialog layout; MapActivity.showMapLegend opens it.
 */
package com.lanvonia.nihmap;

import android.app.Activity;
import android.os.Bundle;

public class MapLegendActivity extends Activity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_legend_dialog);
    }

}
