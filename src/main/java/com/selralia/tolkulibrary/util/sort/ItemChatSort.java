/*
 * Orders chats by the timestamp of their last message, most recent first.
 */
package com.selralia.tolkulibrary.util.sort;

import com.selralia.tolkulibrary.util.ItemChat;

import java.util.Comparator;

public class ItemChatSort implements Comparator<ItemChat> {

	@Override
	public int compare(ItemChat itemLeft, ItemChat itemRight) {
		
		// -1 marks a missing last message or timestamp, so such chats sort after any chat with a
		// non-negative timestamp, and two of them compare equal.
		long timeStampLeft = -1L;
		long timeStampRight = -1L;
		
		if ( itemLeft.getLastMessage() != null && itemLeft.getLastMessage().getTimestamp() != null ) {
			timeStampLeft = itemLeft.getLastMessage().getTimestamp();
		}
		
		if ( itemRight.getLastMessage() != null && itemRight.getLastMessage().getTimestamp() != null ) {
			timeStampRight = itemRight.getLastMessage().getTimestamp();
		}
		
		// Most recent last message first
		return Long.compare(timeStampRight, timeStampLeft);
	}

}
