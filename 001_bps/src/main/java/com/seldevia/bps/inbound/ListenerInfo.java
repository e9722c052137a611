package com.seldevia.bps.inbound;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All the ReceiveActivityInfo Objects which are to be listened by a common
 * Listener are wrapped in this class. It also holds the actual Listener
 * object to which these activities are being listened.
 */
public class ListenerInfo {

  /**
   * Holds common Listener Instance for all the activities
   * which belong to this ListenerInfo.
   */
  private Listener                 lsnr;

  /**
   * Name of the Listener got by toString() call on a to ReceiveActivityInfo
   * representing it.
   */
  private String                   listenerName;

  /**
   * Name of the module in which these activities are defined.
   */
  private String                   moduleName;

  /**
   * Holds ReceiveActivityInfo for each activities which are being listened
   * to by the listener.
   */
  private Map< String, ReceiveActivityInfo > recActInfoMap;

  /**
   * Constructs ListenerInfo from all the activities which share the listener
   * and the actual listener object.
   * @param recActInfos All the ReceiveActivityInfo objects of activities.
   * @param lsnr Actual listener for listening to the activities.
   */
  public ListenerInfo(
                       final List< ReceiveActivityInfo > recActInfos,
                       Listener lsnr )
  {
    // Entry 0 supplies the name and module below, so an empty list fails there even with
    // assertions off.
    assert recActInfos.size() > 0;
    recActInfoMap = new HashMap< String, ReceiveActivityInfo >();
    for ( ReceiveActivityInfo recActInfo: recActInfos )
    {
      // Keyed by activity id; a duplicate id keeps the later info.
      recActInfoMap.put( recActInfo.getActivityId(),
          recActInfo );
    }
    this.lsnr = lsnr;
    this.listenerName = recActInfos.get( 0 ).toString();
    // All activities are assumed to share the first one's runtime module.
    this.moduleName = recActInfos.get( 0 ).getServiceDef().getRuntimeModuleName();
  }

  /**
   * @return Actual listener Object.
   */
  public Listener getLsnr()
  {
    return lsnr;
  }

  /**
   * Gets ReceiveActivityInfo corresponding to the activity id
   * and returns its last modified date.
   * @param actID The activity id for which modified date is needed.
   * @return The date on which definition of receive activity was changed.
   */
  public Date getLsnrDefModificationDate( String actID )
  {
    // Returns null for activities not held by this listener.
    if( recActInfoMap.get( actID ) != null )
    {
      return recActInfoMap.get( actID ).getLastModified();
    }
    return null;
  }

  /**
   * @return list of activities which are being listened to by the listener.
   */
  public List< String > getActivityIds()
  {
    // Copies the keys into a fixed-size list, so callers cannot change the map through it. Order
    // follows the HashMap and is not stable.
    return Arrays.asList( recActInfoMap.keySet().toArray( new String[ 0 ] ) );
  }

  /**
   * @return The name of the listener as got by listener's first activity
   * string representation.
   */
  public String getListenerName()
  {
    return listenerName;
  }

  /**
   * @return The name of the module in which this listener exists.
   */
  public String getModuleName()
  {
    return moduleName;
  }

  /**
   * @return Name of the listener as got by ReceiveActivityInfo string repr.
   */
  @Override
  public String toString()
  {
    return listenerName;
  }

  /**
   * Gets ReceiveActivityInfo for a particular activity id. Activities belonging
   * to this ListenerInfo is only supported.
   * @param actID Activity Id for which ReceiveActivityInfo is requested.
   * @return ReceiveActivityInfo requested.
   */
  public ReceiveActivityInfo getRecActInfo( String actID )
  {
    return recActInfoMap.get( actID );
  }

}
