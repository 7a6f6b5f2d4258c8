package com.renladex.gsoclient.Data;

/**
 * ItemGroup class.
 * 
 * For organising items into groups, by item class, and for keeping track of the quantity
 */
public class ItemGroup extends Entity {		
	/**
	 * Taken from the plant class, so every group of one class has the same key.
	 */
	public int getKey() {
		return _plantClass.getKey();
	}
	
	protected PlantClass _plantClass;
	protected EntityList<Plant> _plants;
	
	public int quantity() {
		return _plants.size();
	}
	
	public PlantClass plantClass() {
		return _plantClass;
	}
	
	/**
	 * Constructor function.  Forces caller to specify the parent plant class
	 * @param plantClass
	 */
	public ItemGroup(PlantClass plantClass) {
		super(plantClass.id(), plantClass.name());
		_plantClass = plantClass;
		_plants = new EntityList<Plant>();
	}
	
	/**
	 * Copies only the plant class, so the new group starts with no plants.
	 */
	public ItemGroup(ItemGroup i) {
		this(i.plantClass());
	}
	
	/**
	 * largeImageUrl()
	 *	
	 * Get the large popup image URL for this plant class
	 * 
	 * @return String
	 */
	public String largeImageUrl() {
		return _plantClass.largeImageUrl();
	}
	
	/**
	 * smallImageUrl()
	 *	
	 * Get the small image URL for this plant class
	 * 
	 * @return String
	 */
	public String smallImageUrl() {
		return _plantClass.smallImageUrl();
	}
	
	/**
	 * addItem function.
	 * 
	 * @param i
	 * @return boolean
	 */
	public boolean addItem(Plant i) {	
		if (i.plantClass().id() == plantClass().id()) {
			if (!contains(i))
				_plants.add(i);
			
			return true;
		}
		
		return false;
	}
	
	public boolean contains(Plant plant) {
		for (Plant p : _plants) {
			if (p.id() == plant.id())
				return true;
		}
		
		// Didn't find it
		return false;
	}
	
	/**
	 * removeItem function.
	 * 
	 * @return Plant
	 */
	public Plant removeItem() {
		// Takes from the front and returns null when the group is empty.
		if (_plants.size() > 0)
			return _plants.remove(0);
		else
			return null;
	}
	
	public Plant item() {
		if (_plants.size() > 0)
			return _plants.get(0);
		else
			return null;
	}

	/**
	 * An out-of-range index gives null rather than throwing.
	 */
	public Plant item(int index) {
		if (index >= 0 && index < _plants.size())
			return _plants.get(index);
		else
			return null;
	}
	
	/**
	 * Class name and count, for example "Rose - 3".
	 */
	public String toString() {
		return plantClass().name() + " - " + Integer.toString(_plants.size());
	}
}
