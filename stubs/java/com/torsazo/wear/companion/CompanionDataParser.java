// Stand-in for the maker wear SDK's CompanionDataParser: reads a companion data item's DataMap.
package com.torsazo.wear.companion;

import com.torsazo.android.wearable.DataItem;
import com.torsazo.android.wearable.DataMap;
import com.torsazo.android.wearable.DataMapItem;

public class CompanionDataParser {
    public static CompanionData parse(DataItem item) {
        DataMap map = DataMapItem.fromDataItem(item).getDataMap();
        CompanionData data = new CompanionData();
        data.packageName = map.getString("package_name");
        if (map.getString("version_name") != null) {
            data.wearablePackage = new CompanionData.PackageVersion(map.getInt("version_code"),
                    map.getString("version_name"));
        }
        return data;
    }
}
