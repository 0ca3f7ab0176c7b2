/*
 * Event-level property map; adds no behaviour to PropertyMap.
 */
package com.torsazo.track;

public class Properties extends PropertyMap {
}
