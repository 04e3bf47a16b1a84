/*
 * Holds an ordered list of workplaces with access by index or by object. The second constructor
 * stores the passed list itself, so changes through either reference show in both. Indexes follow
 * ArrayList rules and throw when out of range.
 */
package com.syrelio.snap.datatype;

import java.util.ArrayList;
import java.util.ListIterator;

public class Company {

	ArrayList<Workplace> workplaces;

	public Company() {
		workplaces = new ArrayList<Workplace>();
	}

	public Company(ArrayList<Workplace> workplaces) {
		this.workplaces = workplaces;
	}

	public Workplace getWorkplace(int position) {
		return workplaces.get(position);
	}

	public void addWorkplace(Workplace w) {
		workplaces.add(w);
	}

	public Workplace removeWorkplace(int position) {
		return workplaces.remove(position);
	}

	public boolean removeWorkplace(Workplace w) {
		return workplaces.remove(w);
	}

	public ListIterator<Workplace> getWorkplacesIterator() {
		return workplaces.listIterator();
	}

	public int getWorkplacesCount() {
		return workplaces.size();
	}
}
