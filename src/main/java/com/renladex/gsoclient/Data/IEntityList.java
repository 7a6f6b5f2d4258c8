/*
 * Lookup and removal of list entries by their long id.
 */
package com.renladex.gsoclient.Data;

public interface IEntityList<E> {
	public E findById(long id);
	public boolean removeById(long id);
}
