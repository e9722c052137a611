package com.seldevia.bps.inbound;

/**
 * Marker type with no members.
 */
public interface DataNode {
   
}
