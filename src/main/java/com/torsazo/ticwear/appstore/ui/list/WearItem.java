/*
 * List row fixed at type 32 carrying wearable asset fields; it is created with an empty AppItem
 * rather than null and with no section.
 */
package com.torsazo.ticwear.appstore.ui.list;

import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.DataItem;
import com.torsazo.ticwear.appstore.entity.AppItem;

/**
 * List item of type 32 carrying wearable asset data.
 */
public class WearItem extends ListItem {
  public String path;
  public String mimeType;
  public Asset asset;
  public DataItem node;
  public String nodeName;

  public WearItem() {
    super(32, new AppItem(), null);
  }
}
