/**
 * Keeps objects in insertion order in a growable array, and every public method is synchronized on
 * the list. add ignores null and grows the array by half when it is full (10, 15, 22, ...).
 * removeAt shifts later items down one place. clear only resets size and leaves old references in
 * the array. get does not compare index with size, so callers must keep index below size.
 */
public final class ObjectList
{
    private Object[] items;

    public int size;

    private int capacity;

    public ObjectList()
    {
        allocate(10);
    }

    private void allocate(int initialCapacity)
    {
        items = new Object[initialCapacity];
        size = 0;
        capacity = initialCapacity;
    }

    public final synchronized void add(Object obj)
    {
        if (obj == null)
        {
            return;
        } else
        {
            ensureCapacity(size + 1);
            items[size] = obj;
            size++;
            return;
        }
    }

    public final synchronized void clear()
    {
        size = 0;
    }

    public final synchronized Object get(int index)
    {
        return items[index];
    }

    public final synchronized void removeAt(int index)
    {
        if (index == size - 1)
        {
            size--;
            return;
        }
        for (int j = index + 1; j < size; j++)
            items[j - 1] = items[j];

        size--;
    }

    private void ensureCapacity(int required)
    {
        if (required <= capacity)
            return;
        int newCapacity;
        Object grown[] = new Object[newCapacity = capacity * 15 / 10];
        System.arraycopy(items, 0, grown, 0, capacity);
        items = grown;
        capacity = newCapacity;
    }
}
