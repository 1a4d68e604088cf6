/*
 * Points a map-file tile source at vietnam.map in the app's external files directory, resolved
 * once at construction.
 */
package com.garvemex.Map;

import android.content.Context;

import org.oscim.tiling.source.mapfile.MapFileTileSource;

class DataSource extends MapFileTileSource {
  private Context context;

  public DataSource(Context context) {
    this.context = context;

    this.setMapFile(context.getExternalFilesDir(null).getAbsolutePath() + "/vietnam.map");
  }
}
