/*
 * A thread-safe list of entities with lookup and removal by id, built on CopyOnWriteArrayList so
 * that iteration works on a snapshot while other threads write to the list.
 */
package com.renladex.gsoclient.Data;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class EntityList<E> extends CopyOnWriteArrayList<E> implements IEntityList<E> {
	private static final long serialVersionUID = -7581380093080360486L;

	public EntityList() {
		super();
	}
	
	public EntityList(Collection<? extends E> c) {
		super(c);
	}

	@SuppressWarnings("unchecked")
	@Override
	public E findById(long aId) {
		for (Iterator<E> i = this.iterator(); i.hasNext();) {
			// Every element is cast to Entity, so the list must hold only Entity subclasses or the
			// search throws ClassCastException.
			Entity e = (Entity)i.next();
			if (e.id() == aId) {
				return (E)e;
			}
		}
		
		return null;
	}

	@Override
	public boolean removeById(long aId) {
		E e = findById(aId);
		if (e != null) {
			// remove relies on equals, which for entities compares ids, so the first element with
			// this id is the one removed.
			return this.remove(e);
		}
		
		return false;
	}
}
