/*
 * Keeps one process-wide list of listener keys; DocbaseListenerManager adds a key when it stores a
 * listener and removes it when the entry is dropped, so other code can check whether a key is
 * currently live.
 */
package com.seldevia.bps.inbound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GlobalListenerKeyStore {

	private static GlobalListenerKeyStore instance = new GlobalListenerKeyStore();
	private List<ListenerKey> globalListenerKeys;

	private GlobalListenerKeyStore() {
		//initialize the list 
		globalListenerKeys = Collections.synchronizedList (new ArrayList<ListenerKey>());
	}

	public static GlobalListenerKeyStore getInstance() {
		return instance;
	}

	public void addListenerKey(ListenerKey key){
		globalListenerKeys.add(key);
	}

	public void removeListenerKey(ListenerKey key){
		globalListenerKeys.remove(key);	
	}

	public void removeListenerKeys(ListenerKey ... keys){
		globalListenerKeys.removeAll(Arrays.asList(keys));	
	}

	public boolean isListenerKeyPresent(ListenerKey key){
		return globalListenerKeys.contains(key);
	}
	
	public void removeAll(List<ListenerKey> lsnrKeysList){
		globalListenerKeys.removeAll(lsnrKeysList);	
	}
}
