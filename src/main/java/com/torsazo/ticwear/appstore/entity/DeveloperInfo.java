/*
 * Developer name, image, email and ids, carried as a HomeSection.
 */
package com.torsazo.ticwear.appstore.entity;

public class DeveloperInfo extends HomeSection {

    public String developerName;
    public String developerImage;
    public String wwid;
    public String developerEmail;
    public int developerId;
}
