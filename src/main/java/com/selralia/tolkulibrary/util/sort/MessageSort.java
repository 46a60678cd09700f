package com.selralia.tolkulibrary.util.sort;

import com.selralia.tolkulibrary.database.model.Message;

import java.util.Comparator;

public class MessageSort implements Comparator<Message> {

	@Override
	public int compare(Message lhs, Message rhs) {
		
		// -1 stands for a missing timestamp, as in ItemChatSort, so such messages sort first.
		long tLeft = lhs.getTimestamp() != null ? lhs.getTimestamp() : -1L;
		long tRight = rhs.getTimestamp() != null ? rhs.getTimestamp() : -1L;
		
		// Ascending by timestamp: oldest message first, newest last.
		return Long.compare(tLeft, tRight);
	}

}
