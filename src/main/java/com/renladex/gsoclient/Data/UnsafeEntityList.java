/*
 * ArrayList of entities that adds lookup and removal by id through a linear scan.
 */
package com.renladex.gsoclient.Data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class UnsafeEntityList<E> extends ArrayList<E> implements IEntityList<E> {
	
	private static final long serialVersionUID = -7581380093080360486L;
	
	public UnsafeEntityList() { }
	public UnsafeEntityList(Collection<? extends E> c) {
		super(c);
	}
	 
	public E findById(long id) {
		Iterator<E> i = iterator();
		while(i.hasNext()) {
			// Every element must be an Entity or this cast throws ClassCastException; the first
			// match is returned, or null if there is none.
			Entity e = (Entity)i.next();
			if(e.id() == id) {
				return (E)e;
			}
		}
		return null;
	}

	public boolean removeById(long id) {
		E e = this.findById(id);
		return (e != null)?remove(e): false;
	}
}
