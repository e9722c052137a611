/*
 * Reads and writes rows of the dmc_bps_inbound_instance table through an IDfSession, finding each
 * row by its instance_name. A row's instance_timestamp is set to System.currentTimeMillis() as
 * text, both when the row is created and when it is refreshed. updateInstanceNameInTable replaces
 * a row by deleting it and then creating it again. getGlobalLockInInstanceTable locks the one row
 * named BPS_DCTM, which must already exist.
 */
package com.seldevia.bps.inbound;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

public class InstanceTableUtils {

  public static final String INSTANCE_TABLE_NAME      = "dmc_bps_inbound_instance";

  public static final String GLOBAL_INSTANCE_NAME     = "BPS_DCTM";

  /**
   * Throws IllegalStateException instead of creating the global row, so that row has to be in the
   * table before this is called.
   */
  public static void getGlobalLockInInstanceTable( IDfSession session ) throws Exception
  {
    IDfPersistentObject obj = session.getObjectByQualification( INSTANCE_TABLE_NAME + " where instance_name = '" + GLOBAL_INSTANCE_NAME + "'" );
    if ( obj == null )
    {
      throw new IllegalStateException( "Global Instance name not found" );
    }
    obj.lock();
  }

  public static void updateInstanceNameInTable( IDfSession session, String instanceName )
      throws Exception
  {
    // The delete runs before the create, so a name that already has one row ends up with one fresh
    // row. With no existing row the delete does nothing and the create still runs.
    deleteInstanceEntryFromTable( session, instanceName );
    createInstanceEntryInTable( session, instanceName );
  }

  public static void deleteInstanceEntryFromTable( IDfSession session, String instanceName ) throws DfException
  {
    IDfPersistentObject obj = session.getObjectByQualification( INSTANCE_TABLE_NAME + " where instance_name = '" + instanceName + "'" );
    if ( obj != null )
    {
      obj.destroy();
    }
  }

  public static void createInstanceEntryInTable( IDfSession session, String instanceName ) throws DfException
  {
    IDfPersistentObject object = session.newObject( INSTANCE_TABLE_NAME );
    object.setString( "instance_name", instanceName );
    // The timestamp is stored as decimal millisecond text, for example "1700000000000", and not as
    // a date value.
    object.setString( "instance_timestamp", Long.toString( System.currentTimeMillis() ) );
    object.save();
  }

  public static void setCurrentTimeForInstanceInTable( IDfSession session, String instanceName )
      throws DfException
  {
    IDfPersistentObject object = session.getObjectByQualification( INSTANCE_TABLE_NAME + " where instance_name = '" + instanceName + "'" );
    // Unlike createInstanceEntryInTable, this requires the row to exist and throws instead of
    // inserting it.
    if ( object == null )
    {
      throw new IllegalStateException( "Instance name: " + instanceName + " not found in table: " + INSTANCE_TABLE_NAME );
    }
    object.setString( "instance_timestamp", Long.toString( System.currentTimeMillis() ) );
    object.save();

  }
}
