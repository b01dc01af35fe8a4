package ObnoRix.Base;

// the package's list; not java.util.ArrayList, whose Pascal-style members it adds
public class ArrayList extends java.util.ArrayList<Object>
{
	public ArrayList() {}

	public int Add(Object o)
	{
		add(o);
		return size() - 1;
	}

	public int GetCount()
	{
		return size();
	}

	public Object GetItem(int i)
	{
		return get(i);
	}

	public void RemoveAt(int i)
	{
		remove(i);
	}
}
