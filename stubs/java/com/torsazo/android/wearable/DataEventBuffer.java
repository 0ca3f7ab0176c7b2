// Stand-in for the maker SDK's DataEventBuffer: the events one DataListener call gets.
package com.torsazo.android.wearable;

import java.util.ArrayList;

public class DataEventBuffer extends ArrayList<DataEvent> {
}
