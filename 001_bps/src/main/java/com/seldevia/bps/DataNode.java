/*
 * Declares an empty interface with no methods, usable only as a marker type.
 */
package com.seldevia.bps;

public interface DataNode {
   
}
