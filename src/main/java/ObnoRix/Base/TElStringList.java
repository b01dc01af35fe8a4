/*
 * Keeps two parallel ArrayLists so that index i in FStrings and index i in FObjects belong to the
 * same entry. This class appends only through AddObject, which adds to both and keeps their sizes
 * equal. Lookups are linear, and duplicates are allowed.
 */
package ObnoRix.Base;

import java.util.Collection;

// an unsorted list of strings, each with an object
public class TElStringList
{
	protected java.util.ArrayList<String> FStrings;
	protected java.util.ArrayList<Object> FObjects;

	public TElStringList()
	{
		this(16);
	}

	public TElStringList(int InitialSize)
	{
		FStrings = new java.util.ArrayList<String>(InitialSize);
		FObjects = new java.util.ArrayList<Object>(InitialSize);
	}

	public TElStringList(Collection Source)
	{
		// Each element is stored as its String.valueOf text with a null object, so a null element
		// becomes the text "null".
		this(Source.size());
		for (Object o : Source)
			Add(String.valueOf(o));
	}

	public int Add(String s)
	{
		return AddObject(s, null);
	}

	public int AddObject(String s, Object o)
	{
		FStrings.add(s);
		FObjects.add(o);
		// The new entry's index, e.g. 0 for the first string added.
		return FStrings.size() - 1;
	}

	public boolean Find(String s, int[] index)
	{
		// indexOf compares with equals and gives the first match, or -1, so index[0] is -1
		// whenever this returns false.
		index[0] = FStrings.indexOf(s);
		return index[0] >= 0;
	}

	public Object GetObject(int i)
	{
		return FObjects.get(i);
	}

	public String GetString(int i)
	{
		return FStrings.get(i);
	}

	public int GetCount()
	{
		return FStrings.size();
	}
}
