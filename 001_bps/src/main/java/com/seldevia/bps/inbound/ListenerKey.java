package com.seldevia.bps.inbound;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * ListenerKey is an equatable key for listeners. All the activities which
 * have equal keys share one common async listener. ListenerKey holds
 * all the activities which share the same key.
 */
public final class ListenerKey {

  /**
   * Values compared to decide equality of keys.
   */
  private Map< String, String >  comparatorMap     = null;

  /**
   * The module_name to which the listener belongs.
   */
  private String              moduleName = null;

  /**
   * Activities to which this listener is listening. All these
   * activities share this key.
   */
  private Set< String >       actIDs;

  /**
   * Constructs ListenerKey with the supplied comparison values
   * and module_name.
   * @param comparatorMap the values of an activity used to test
   * the equality of keys.
   * @param moduleName the module to which the listener belongs.
   */
  public ListenerKey( Map< String, String > comparatorMap,
                      String moduleName )
  {
    // The map is kept by reference, so changing it after the key is placed in a hash collection
    // breaks lookups.
    this.comparatorMap = comparatorMap;
    this.moduleName = moduleName;
    this.actIDs = new HashSet< String >();
  }

  /**
   * Test for equality of keys.
   * @return true if this key is equal to the supplied key.
   * The comparison values and the module name in which these listeners
   * are defined are used to test the equality.
   */
  @Override
  public boolean equals( Object obj )
  {
    // Activity ids play no part in equality, so two keys with different activities still match.
    if ( obj == null )
    {
      return false;
    }
    if ( ( obj instanceof ListenerKey ) == false )
    {
      return false;
    }

    ListenerKey that = ( ListenerKey )obj;
    // A null module name or comparator map in either key throws NullPointerException here.
    return ( that.moduleName.equals( this.moduleName ) &&
             that.comparatorMap.equals( this.comparatorMap ) );
  }

  /**
   * Uses the same fields as equals, so equal ListenerKeys return
   * the same hashcode.
   */
  @Override
  public int hashCode()
  {
    // Weighted sum of both equality fields, for example 37 + 39*a + 41*b, with int overflow
    // wrapping silently.
    return ( 37 + ( 39 * comparatorMap.hashCode() ) + ( 41 * moduleName.hashCode() ) );
  }

  /**
   * Add another activity to which this listener key is listening.
   * @param actID activity id to add.
   */
  public void addActivityID( String actID )
  {
    this.actIDs.add( actID );
  }

  /**
   * Does key contain the provided activity id?
   * @param actID The activity to check
   * @return true if it contains this activityID.
   */
  public boolean containsActivity( String actID )
  {
    return this.actIDs.contains( actID );
  }

}
