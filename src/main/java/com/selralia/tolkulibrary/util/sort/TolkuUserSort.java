/*
 * Orders users alphabetically by username, ignoring case, so "alice" sorts before "Bob" and "bob"
 * equals "Bob".
 */
package com.selralia.tolkulibrary.util.sort;

import com.selralia.tolkulibrary.database.model.TolkuUser;

import java.util.Comparator;

public class TolkuUserSort implements Comparator<TolkuUser> {

	@Override
	public int compare(TolkuUser lhs, TolkuUser rhs) {
		
		String nameLeft = lhs.getUsername();
		String nameRight = rhs.getUsername();
				
		return nameLeft.compareToIgnoreCase(nameRight);
	}

}
