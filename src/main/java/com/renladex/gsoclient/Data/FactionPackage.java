package com.renladex.gsoclient.Data;

/**
 * Pairs a faction with its plant classes. plantClasses starts as an empty list and faction starts
 * as null.
 */
public class FactionPackage {
    public Faction faction;
    public EntityList<PlantClass> plantClasses = new EntityList<PlantClass>();
}
