/*
 * Holds one shared map from URL suffix to task creator behind a read-write lock, so many lookups
 * can run at once while an add or remove waits for exclusive access.
 */
package com.seldevia.bps.inbound;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

//This class is a singleton which maps URLSuffixes to Task creators for action
// requests arriving through the HTTP Receive Activities.
public final class HTTPURLSuffixToTaskCreator
{
	private static HTTPURLSuffixToTaskCreator instance = new HTTPURLSuffixToTaskCreator();
	/**
	 * Static although the class is a singleton; every access goes through the instance's lock.
	 */
	private static Map<String, AbstractTaskCreator> urlSuffixToTaskCreatorMap = new HashMap<String,AbstractTaskCreator>();

	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	private final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
	private final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();

	private HTTPURLSuffixToTaskCreator() {}
	
	public static HTTPURLSuffixToTaskCreator getInstance(){
		return instance;
	}
	
	/**
	 * Returns null when no creator is registered for the suffix.
	 */
	public AbstractTaskCreator getURLSuffixToTaskCreator(String locator){
		try{
			readLock.lock();
			return urlSuffixToTaskCreatorMap.get(locator);
		}finally{
			readLock.unlock();
		}
	}

	public void addTaskCreator(String locator, AbstractTaskCreator taskCreator){
		try{
			writeLock.lock();
			// Replaces any creator already registered for the same suffix.
			urlSuffixToTaskCreatorMap.put(locator, taskCreator);
		}finally {
			writeLock.unlock();
		}
	}

	public void removeTaskCreator(String locator){
		writeLock.lock();
		try{
			// Removing an unknown suffix does nothing.
			if(urlSuffixToTaskCreatorMap.containsKey(locator)){
				urlSuffixToTaskCreatorMap.remove(locator);
			}
		}finally{
			writeLock.unlock();
		}
	}
}
