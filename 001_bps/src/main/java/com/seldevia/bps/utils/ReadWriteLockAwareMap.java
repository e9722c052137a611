/*
 * Wraps a plain HashMap so that every call takes the read or write lock, delegates, and releases
 * the lock in a finally block even when the delegate throws. Each single call is atomic, but a
 * sequence such as containsKey then put is not, since another writer can run between the two
 * calls. The collection views are snapshots, so iterating them holds no lock and changing them
 * leaves the map untouched.
 */
package com.seldevia.bps.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A map shared between threads: reads run together under the read lock, writes alone under the
 * write lock. keySet, values and entrySet give copies taken under the read lock.
 */
public class ReadWriteLockAwareMap<K, V> implements Map<K, V>
{
	private final Map<K, V> map = new HashMap<K, V>();

	/**
	 * A default ReentrantReadWriteLock is non-fair. Many readers may hold it at once, while a
	 * writer waits until all of them release.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	public int size()
	{
		lock.readLock().lock();
		try
		{
			return map.size();
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public boolean isEmpty()
	{
		// Takes the read lock only once, through size.
		return size() == 0;
	}

	public boolean containsKey(Object key)
	{
		lock.readLock().lock();
		try
		{
			return map.containsKey(key);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public boolean containsValue(Object value)
	{
		lock.readLock().lock();
		try
		{
			return map.containsValue(value);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public V get(Object key)
	{
		lock.readLock().lock();
		try
		{
			return map.get(key);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public V put(K key, V value)
	{
		lock.writeLock().lock();
		try
		{
			return map.put(key, value);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public V remove(Object key)
	{
		lock.writeLock().lock();
		try
		{
			return map.remove(key);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void putAll(Map<? extends K, ? extends V> m)
	{
		lock.writeLock().lock();
		try
		{
			map.putAll(m);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void clear()
	{
		lock.writeLock().lock();
		try
		{
			map.clear();
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public Set<K> keySet()
	{
		lock.readLock().lock();
		try
		{
			// Copied while locked, so later puts and removes do not show in the returned set.
			// Removing from the set does not remove keys from the map.
			return new HashSet<K>(map.keySet());
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public Collection<V> values()
	{
		lock.readLock().lock();
		try
		{
			return new ArrayList<V>(map.values());
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public Set<Map.Entry<K, V>> entrySet()
	{
		lock.readLock().lock();
		try
		{
			// The whole map is copied and that copy's entry set returned. Entry.setValue therefore
			// changes only the copy, never this map.
			return new HashMap<K, V>(map).entrySet();
		}
		finally
		{
			lock.readLock().unlock();
		}
	}
}
