package com.seldevia.bps.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The index of a node in a data node path.
 */
public class DataNodeUtilsTest {

	@Test
	public void readsTheIndexOfTheNodeAfterIndexedSteps() {
		assertEquals("2", DataNodeUtils.getIndex("/orders[0]/order[2]/amount", "order"));
	}
}
