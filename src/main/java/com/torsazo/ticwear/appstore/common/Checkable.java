/*
 * Lets any implementing item report whether it is currently selected.
 */
package com.torsazo.ticwear.appstore.common;

public interface Checkable {
    boolean isSelected();
}
