/*
 * Read access to plants, characters, plant classes, factions, achievements and regions, each
 * looked up by long id.
 */
package com.renladex.gsoclient.Data;

public interface IGSOServerDataCollection {
	public Plant getPlant(long id);
	public Character getCharacter(long id);
	public PlantClass getPlantClass(long id);
	public Faction getFaction(long id);
	public Achievement getAchievement(long id);
	public Region getRegion(long id);
}
