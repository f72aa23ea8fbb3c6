/*
 * Keeps per-key entries, each a (type, group, index) triple with a day stamp and a key buffer, and
 * decides whether the currently selected key is valid. init stores the type code and subType,
 * records today as lastUsedDay and calls the subclass's resetState. update then selects a triple,
 * adding an entry if it is new, resets its day stamp when it falls outside a window, and clears
 * the chain. validate checks the current entry and then each chained code against its decoded key
 * fields. The public methods lock on the instance.
 */
package com.fenlerel.msdict.registration;

import app.popup.Counter;

import java.util.Vector;

public abstract class ActivationState
{
	/**
	 * validate ANDs this with the mask decoded from a key, so the key is accepted only when they
	 * share at least one bit.
	 */
	short typeCode;
	/**
	 * update adds this many days to an entry's day when it checks the window.
	 */
	short subType;

	static class EntryData
	{
		short					type;
		short					group;
		short					index;
		int						day;
		/**
		 * validate decodes this buffer; every new entry starts with an empty one.
		 */
		DeviceCodes.KeyBuffer	result	= new DeviceCodes.KeyBuffer();
	}

	/**
	 * addEntry creates this on first use; findEntry treats null as no entries.
	 */
	Vector<EntryData>	entries;
	int					lastUsedDay;

	abstract boolean checkLimit(int usageCount);

	abstract void resetState();

	abstract void saveState();

	/**
	 * validate scans only the first count codes of chain; update resets it to 0 along with a new
	 * 17-slot array.
	 */
	int					count;
	short[]				chain;

	boolean				valid;
	short				currentId;
	short				currentGroup;
	short				currentIndex;

	public abstract String getLabel();

	public void init(short typeCode, short subType)
	{
		synchronized(this)
		{
			this.typeCode = typeCode;
			this.subType = subType;
			// The day is read before resetState runs, so the subclass sees the new value.
			lastUsedDay = currentDay();

			resetState();
		}
	}

	public boolean isValid()
	{
		synchronized(this)
		{
			return valid;
		}
	}

	public DeviceCodes.KeyBuffer getCurrentResult()
	{
		synchronized(this)
		{
			// Returns null when the current triple has no entry, for example before any update
			// call.
			int index = findEntry(currentId, currentGroup, currentIndex);
			if (index < 0)
			{
				return null;
			}
			return entries.elementAt(index).result;
		}
	}

	int currentDay()
	{
		// Counts whole days since the epoch in UTC by integer division; 86,400,000 ms gives day 1.
		return (int) (System.currentTimeMillis() / (24*3600*1000L));
	}

	/**
	 * Does a linear search that skips null slots and returns the first index where all three
	 * fields match, or -1.
	 */
	int findEntry(short type, short group, short index)
	{
		if (entries == null)
			return -1;

		int size = entries.size();
		for (int i = 0; i < size; ++i)
		{
			if (entries.elementAt(i) == null)
				continue;
			if (entries.elementAt(i).type != type || entries.elementAt(i).group != group || entries.elementAt(i).index != index)
				continue;
			return i;
		}
		return -1;
	}

	int addEntry(short type, short group, short index)
	{
		EntryData e = new EntryData();
		e.type = type;
		e.group = group;
		e.index = index;
		e.day = currentDay();
		if (entries == null)
			entries = new Vector<ActivationState.EntryData>(3, 3);
		entries.addElement(e);
		// The new entry is always appended, so its index is size minus one.
		return entries.size()-1;
	}

	/**
	 * Marks the state valid when the current entry, or one referenced by the
	 * chain, decodes to a key that matches it.
	 */
	public synchronized void validate()
	{
		Counter keyId = new Counter();
		Counter keyGroup = new Counter();
		Counter keyIndex = new Counter();
		Counter keyMask = new Counter();
		Counter keyLimit = new Counter();

		int entryNum = findEntry(currentId, currentGroup, currentIndex);
		// A key matches when its entry exists, decodes, has the same id and group, an index at or
		// above the current one, an overlapping type mask and a count that checkLimit accepts. On
		// a mismatch valid keeps its value, and update has already cleared it.
		if (entryNum != -1
				&& DeviceCodes.decodeFields(entries.elementAt(entryNum).result, keyId, keyGroup, keyIndex, keyMask, keyLimit)
				&& currentId == keyId.value && currentGroup == keyGroup.value && currentIndex <= keyIndex.value
				&& (typeCode & keyMask.value) != 0L && checkLimit((int) keyLimit.value))
		{
			valid = true;
			return;
		}

		for (int i = 0; i < count; ++i)
		{
			// low byte is the id, top four bits the group, next four bits the index
			short code = chain[i];
			// code >> 12 sign-extends, so a code with its top bit set gives a negative group. For
			// example, 0x2305 gives id 5, group 2 and index 3.
			short chainId = (short) (code & 0xff);
			short chainGroup = (short) (code >> 12);
			short chainIndex = (short) (code >> 8 & 0xf);
			int chainEntry = findEntry(chainId, chainGroup, chainIndex);
			if (chainEntry != -1
					&& DeviceCodes.decodeFields(entries.elementAt(chainEntry).result, keyId, keyGroup, keyIndex, keyMask, keyLimit)
					&& chainId == keyId.value && chainGroup == keyGroup.value && chainIndex <= keyIndex.value
					&& (typeCode & keyMask.value) != 0L && checkLimit((int) keyLimit.value))
			{
				valid = true;
				return;
			}
		}
	}

	public synchronized void update(short type, short group, short index)
	{
		currentId = type;
		currentGroup = group;
		currentIndex = index;
		// valid stays false until validate runs after this call.
		valid = false;

		boolean first = false;
		int entryNum = findEntry(type, group, index);
		if (entryNum == -1)
		{
			first = true;
			entryNum = addEntry(type, group, index);
		}
		EntryData entry = entries.elementAt(entryNum);

		String buff = getLabel();

		// The day stamp is reset to 1 when the entry's day is after lastUsedDay, or more than
		// subType days before it. For example, day 100 with subType 30 and lastUsedDay 131 resets
		// it because 130 < 131.
		if ((lastUsedDay < entry.day) ||
			(entry.day + subType < lastUsedDay))
		{
			entry.day = 1;
			saveState();
		}
		// A new entry is saved even when no reset happened, so saveState can run twice in one
		// call.
		if (first)
			saveState();

		int entryDay = entry.day;
		// Any chain codes gathered earlier are discarded.
		chain = new short[17];
		count = 0;
	}
}
