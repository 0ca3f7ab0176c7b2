/*
 * Serializable row model for list screens: an int type tags the row, and each constructor fills
 * only the fields that row kind uses, leaving the rest null or at their defaults. Each isTypeN
 * predicate compares type with one fixed number, and isSectionType groups ten of them.
 * getAppEntity returns the row's app, except that rows of type 26 look their app up again in
 * AppStateManager by package name.
 */
package com.torsazo.ticwear.appstore.ui.list;

import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.entity.ContentItem;
import com.torsazo.ticwear.appstore.entity.FilterGroup;
import com.torsazo.ticwear.appstore.entity.HomeSection;
import com.torsazo.ticwear.appstore.entity.SecondaryFilter;
import com.torsazo.ticwear.appstore.net.api.AppVersionResponse;
import com.torsazo.ticwear.appstore.net.api.CategoryResponse;
import com.torsazo.ticwear.appstore.net.api.TopicV3Response;

import java.io.Serializable;

/**
 * Java serialization of an instance also needs every non-null field's object to be Serializable.
 */
public class ListItem implements Serializable {

  public int type;
  public AppItem app;
  public HomeSection info;
  public SecondaryFilter extraInfo;
  public FilterGroup extraDetail;
  public AppVersionResponse.VersionInfo versionInfo;
  public CategoryResponse categoryResponse;
  public AppInfo2.AppStyle contentType;
  /**
   * These three flags start as not selected, visible and collapsed; no constructor changes them.
   */
  public boolean selected = false;
  public boolean visible = true;
  public boolean expanded = false;
  public String label;
  public TopicV3Response.TopicData category;

  public ListItem(int type) {
    this.type = type;
  }

  /**
   * A content item that is not an AppItem is dropped, so app stays null while type and info are
   * still set.
   */
  public ListItem(int type, ContentItem app, HomeSection info) {
    this.type = type;
    if (app != null && app instanceof AppItem) {
      this.app = (AppItem) app;
    }
    this.info = info;
  }

  public ListItem(int type, SecondaryFilter extraInfo, FilterGroup extraDetail) {
    this.type = type;
    this.extraInfo = extraInfo;
    this.extraDetail = extraDetail;
  }

  public ListItem(int type, AppVersionResponse.VersionInfo versionInfo) {
    this.type = type;
    this.versionInfo = versionInfo;
  }

  public ListItem(int type, String label) {
    this.type = type;
    this.label = label;
  }

  /**
   * Each predicate below is a plain comparison with one number; every type from 1 to 44 has one.
   */
  public boolean isType1() {
    return 1 == type;
  }

  public boolean isType2() {
    return 2 == type;
  }

  public boolean isType4() {
    return 4 == type;
  }

  public boolean isType3() {
    return 3 == type;
  }

  public boolean isType5() {
    return 5 == type;
  }

  public boolean isType6() {
    return 6 == type;
  }

  public boolean isType7() {
    return 7 == type;
  }

  public boolean isType8() {
    return 8 == type;
  }

  public boolean isType9() {
    return 9 == type;
  }

  public boolean isType10() {
    return 10 == type;
  }

  public boolean isType11() {
    return 11 == type;
  }

  public boolean isType12() {
    return 12 == type;
  }

  public boolean isType13() {
    return 13 == type;
  }

  public boolean isType14() {
    return 14 == type;
  }

  public boolean isType15() {
    return 15 == type;
  }

  public boolean isType16() {
    return 16 == type;
  }

  public boolean isType17() {
    return 17 == type;
  }

  public boolean isType18() {
    return 18 == type;
  }

  public boolean isType19() {
    return 19 == type;
  }

  public boolean isType20() {
    return 20 == type;
  }

  public boolean isType21() {
    return 21 ==type;
  }

  public boolean isType22() {
    return 22 ==type;
  }

  public boolean isType23() {
    return 23 == type;
  }

  public boolean isType25() {
    return 25 == type;
  }

  public boolean isType24() {
    return 24 == type;
  }

  public boolean isType26() {
    return 26 == type;
  }

  public boolean isType27() {
    return 27 == type;
  }

  public boolean isType28() {
    return 28 == type;
  }

  public boolean isType29() {
    return 29 == type;
  }

  public boolean isType30() {
    return 30 == type;
  }

  public boolean isType31() {
    return 31 == type;
  }

  public boolean isType32() {
    return 32 == type;
  }

  public boolean isType33() {
    return 33 == type;
  }

  public boolean isType34() {
    return 34 == type;
  }

  public boolean isType35() {
    return 35 == type;
  }

  public boolean isType36() {
    return 36 == type;
  }

  public boolean isType37() {
    return 37 == type;
  }

  public boolean isType38() { return 38 == type;}

  public boolean isType39() { return 39 == type;}

  public boolean isType40() { return 40 == type;}

  public boolean isType41() { return 41 == type;}

  public boolean isType42() { return 42 == type;}

  public boolean isType43() { return 43 == type;}

  public boolean isType44() { return 44 == type;}

  public boolean isSectionType() {
    // True for types 3, 20, 21, 26, 29, 30, 31, 40, 41 and 43; every other value gives false.
    return isType3() || isType20() || isType43() || isType21() || isType29() || isType30() || isType31() || isType26() || isType40() || isType41();
  }

  public AppItem getAppEntity() {
    // For type 26 this reads app.app.appListItems, so app must be non-null and the list non-empty;
    // the AppStateManager result is returned in place of the stored app.
    if (isType26()) {
      // Type 26 resolves the app by the package name of its first list entry.
      return AppStateManager.getInstance().getApp(this.app.app.appListItems.get(0).apkPackageName);
    }
    // All other types return the stored app, which is null when the constructor used does not set
    // it.
    return this.app;
  }
}
