/*
 * A Parboiled Var holding a list that grows as values are added while a rule runs. add and clear
 * return true, so they can sit in a rule Sequence as actions.
 */
package hu.pridatra.webdp.api.authorization.filter;

import java.util.ArrayList;
import java.util.List;

import org.parboiled.support.Var;

public class ListVar extends Var<List> {
	
	private List<Object> list = new ArrayList<Object>();
	
	public boolean add(Object o) {
		list.add(o);
		this.set(list);
		return true;
	}
	
	/**
	 * Replaces the list rather than emptying it, so a list already handed out keeps its items.
	 */
	public boolean clear() {
		list = new ArrayList<Object>();
		this.set(list);
		return true;
	}
	
}
