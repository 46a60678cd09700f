package com.selralia.tolkulibrary.util.sort;

import com.selralia.tolkulibrary.database.model.Message;

import java.util.Comparator;

public class MessageSort implements Comparator<Message> {

	@Override
	public int compare(Message lhs, Message rhs) {
		
		long tLeft = lhs.getTimestamp();
		long tRight = rhs.getTimestamp(); 
		
		// Ascending by timestamp: oldest message first, newest last.
		return tLeft > tRight ? 1 : -1;
	}

}
