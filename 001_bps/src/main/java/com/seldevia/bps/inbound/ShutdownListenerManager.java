package com.seldevia.bps.inbound;

import com.seldevia.fc.common.DfLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * This class works as a singleton, and has a hashmap corresponding to all
 * registered docbase listener managers, so that the listeners of a docbase
 * can be shut down by docbase name.
 */

public class ShutdownListenerManager
{

  /**
   * Plain HashMap with no synchronization; a docbase registered again replaces the earlier
   * manager.
   */
  Map< String, DocbaseListenerManager > docbaseListeners;
  private static ShutdownListenerManager instance = new ShutdownListenerManager();

  private ShutdownListenerManager()
  {
    docbaseListeners = new HashMap< String, DocbaseListenerManager >();
  }

  /**
   * ShutdownListenerManager singleton  instance call
   * @return the singleton instance.
   */
  public static ShutdownListenerManager getInstance()
  {
    return instance;
  }

  /**
   * This call makes the shutdown listener aware of the fact that a new docbase is
   * to be bounded(registered in bps)
   * @param lnrMgr
   */
  public void addListenerManager( DocbaseListenerManager lnrMgr )
  {
    docbaseListeners.put( lnrMgr.getDocbaseName(),
        lnrMgr );
  }

  /**
   * This call explicitely shuts down the docbase listener manager
   * @param docbaseName
   */
  public void shutdownListnerManager( String docbaseName )
  {
    // Logs before the check, so unknown docbases are logged too. Then throws
    // IllegalArgumentException when nothing is registered under that name.
    DfLogger.info(this, "Shutting down all listeners for docbase {0}",
                  new String[]{docbaseName}, null);
    if ( docbaseListeners.get( docbaseName ) == null )
    {
      throw new IllegalArgumentException( "Docbase :" + docbaseName +
                                          " does not exist for shutdown" );
    }
    docbaseListeners.get( docbaseName ).shutDown();
  }
}
