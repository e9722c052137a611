/*
 * Keeps the dmc_bps_listener table, with one row per listened activity keyed by listener_act_id,
 * and records which server instance owns each listener in active_instance.
 * addListenerEntryToTableIfNotExists adds rows for activities that qualify. setActiveInstance
 * claims rows for an instance, and setActiveInstanceToEmpty releases them; both work inside their
 * own transaction. setPreferredReady flags the rows whose preferred_instance names the caller.
 * getAllActiveListeners, getAllListeners and getOtherInstances read the table back as sets of
 * activity ids or as a list of instance names.
 */
package com.seldevia.bps.inbound;

import com.seldevia.bps.utils.ProcessUtils;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListenerTableUtils {

  public static final String LISTENER_TABLE_NAME       = "dmc_bps_listener";

  /**
   * Looks up the row for one activity, locks it and returns the locked object to the caller. A
   * missing row raises IllegalStateException and is never returned as null.
   */
  private static IDfPersistentObject getListenerEntryLockInTable( IDfSession session, String activityId )
      throws Exception
  {
    IDfPersistentObject obj = session.getObjectByQualification( LISTENER_TABLE_NAME +
        " where listener_act_id  = '" + activityId + "'" );
    if ( obj == null )
    {
      throw new IllegalStateException( "Activity Id: '" + activityId + "'" + " could not be found in table: " +
                                       LISTENER_TABLE_NAME );
    }
    obj.lock();
    return obj;
  }

  /**
   * Clears active_instance on rows for the given activities that this instance owns, and also on
   * rows marked run_in_all_instances whoever owns them. The result is true whenever the update
   * reports a count, even zero rows updated, because the test is >= 0. It is false only if the
   * result has no row.
   */
  public static boolean setActiveInstanceToEmpty( IDfSession session, String instanceName, String... activityId )
      throws DfException
  {
    assert session != null;
    boolean retValue = false;
    IDfCollection coll = null;
    try
    {
      // The finally block aborts the transaction if commitTrans was not reached, so an exception
      // between begin and commit rolls back instead of leaving the transaction open.
      session.beginTrans();
      IDfQuery query = new DfQuery();
      query.setDQL( "update dmc_bps_listener objects set active_instance = '' where (active_instance = '" + instanceName +
                   "' OR run_in_all_instances = true) " +
                   " and listener_act_id in (" + ProcessUtils.getQuotedIds( Arrays.asList( activityId ) ) + ")" );
      coll = query.execute( session, IDfQuery.DF_EXEC_QUERY );
      if ( coll.next() )
      {
            retValue = (coll.getInt( "objects_updated" ) >= 0);
      }
      session.commitTrans();
    }
    finally
    {
      if ( coll != null )
      {
        coll.close();
      }
      if ( session.isTransactionActive() )
      {
        session.abortTrans();
      }
    }
    return retValue;
  }

  /**
   * Candidates are rows for the given activities that this instance already owns or that have no
   * owner. The result is true if any candidate is run_in_all_instances or is saved with this
   * instance. It is false when nothing matched, for example when every requested activity is owned
   * by another instance.
   */
  public static boolean setActiveInstance( IDfSession session, String instanceName, String... activityId )
      throws DfException
  {
    assert session != null;
    boolean retValue = false;
    IDfCollection coll = null;
    try
    {
      session.beginTrans();
      IDfQuery query = new DfQuery();
      query.setDQL( "select r_object_id, run_in_all_instances from dmc_bps_listener where (active_instance IS NULLSTRING OR active_instance ='" +
                   instanceName + "' ) " + "and listener_act_id in " + "(" +
                   ProcessUtils.getQuotedIds( Arrays.asList( activityId ) ) +
                   ") ORDER BY r_object_id DESC" );
      coll = query.execute( session, IDfQuery.DF_EXEC_QUERY );

      while ( coll.next() )
      {
        String objectId = coll.getString( "r_object_id" );
        boolean runAnywhere = coll.getBoolean( "run_in_all_instances" );
        // Rows shared by all instances are never given an owner here; finding one is enough to
        // make the result true.
        if ( runAnywhere )
        {
          retValue = true;
          continue;
        }
        IDfPersistentObject obj = session.getObject(new DfId(objectId));
        if ( obj != null )
        {
          // The row is locked and fetched again before its owner is checked, so the check uses the
          // stored value at that moment rather than the value the select saw. The row is written
          // only if the owner is still this instance or empty.
          obj.lock();
          obj.fetch( null );
          String activeInstance = obj.getString( "active_instance" );
          if( activeInstance.equals( instanceName ) || StringUtils.isEmpty( activeInstance ) )
          {
        	  obj.setString( "active_instance", instanceName );
              obj.save();
              retValue = true;
              System.out.println( "updating active instance as: " + instanceName +
                  " while starting listener for:" + obj.getString( "listener_act_id" ) );
              DfLogger.info( null,
                             "Updating active instance as: {0} while starting listener for: {1}",
                             new String[]{
            	  instanceName,
                 obj.getString( "listener_act_id" )},
                             null );
          }
        }
      }
      // Commit comes after every row is handled, so the claims for all the given activities are
      // committed together.
      session.commitTrans();
    }
    finally
    {
      if ( coll != null )
      {
        coll.close();
      }
      if ( session.isTransactionActive() )
      {
        session.abortTrans();
      }
    }

    return retValue;
  }

  /**
   * Sets is_preferred_ready to the literal true or false on every row whose preferred_instance
   * equals myInstanceName. Unlike the active-instance methods, this starts no transaction of its
   * own, and it closes the result at once.
   */
  public static void setPreferredReady( IDfSession session, String myInstanceName, boolean isPreferredReady )
      throws DfException
  {
    String strPreferredReady = null;
    if ( isPreferredReady )
    {
      strPreferredReady = "true";
    }
    else
    {
      strPreferredReady = "false";
    }
    IDfQuery query = new DfQuery();
    query.setDQL( "update dmc_bps_listener objects set is_preferred_ready = " +
                 strPreferredReady + " where preferred_instance = '" +
                 myInstanceName + "'" );
    query.execute( session, IDfQuery.DF_EXEC_QUERY ).close();
  }

  /**
   * Returns the ids of the rows owned by instanceName, or an empty set if it owns none. It runs as
   * DF_READ_QUERY because nothing is changed.
   */
  public static Set< String > getAllActiveListeners( IDfSession session, String instanceName )
      throws DfException
  {

    IDfQuery qry = new DfQuery();
    qry.setDQL( "select listener_act_id from dmc_bps_listener where active_instance = '" +
                 instanceName + "'" );
    IDfCollection coll = null;
    Set< String > activeListenerIds = new HashSet< String >();
    try
    {
      coll = qry.execute( session, IDfQuery.DF_READ_QUERY );
      while ( coll.next() )
      {
        activeListenerIds.add( coll.getString( "listener_act_id" ) );
      }
    }
    finally
    {
      if ( coll != null )
      {
        coll.close();
      }
    }
    return activeListenerIds;
  }

  /**
   * Same read with no filter; collecting into a set drops any repeated ids.
   */
  public static Set< String > getAllListeners( IDfSession session )
      throws DfException
  {

    IDfQuery qry = new DfQuery();
    qry.setDQL( "select listener_act_id from dmc_bps_listener" );
    IDfCollection coll = null;
    Set< String > listenerIds = new HashSet< String >();
    try
    {
      coll = qry.execute( session, IDfQuery.DF_READ_QUERY );
      while ( coll.next() )
      {
        listenerIds.add( coll.getString( "listener_act_id" ) );
      }
    }
    finally
    {
      if ( coll != null )
      {
        coll.close();
      }
    }
    return listenerIds;
  }

  /**
   * Inserts one listener row for each activity id that the query returns, and leaves existing rows
   * as they are.
   */
  public static void addListenerEntryToTableIfNotExists(
                                                          IDfSession session )
      throws DfException
  {
    IDfCollection coll = null;
    try
    {
      IDfQuery qry = new DfQuery();
      StringBuilder queryString = new StringBuilder();
      queryString.append( "select " );
      queryString.append( "p.r_act_def_id as activity_id " );
      // Joins processes to activities through the repeating r_act_def_id attribute. Both the
      // process and the activity need r_definition_state 2, and the activity needs exec_subtype 1
      // or 2.
      queryString.append( " from dm_process(ALL) p, dm_activity a " );
      queryString.append( " where " );
      queryString.append( " p.r_definition_state = 2 " );
      queryString.append( " and any p.r_act_def_id = a.r_object_id " );
      queryString.append( " and a.r_definition_state = 2  " );
      queryString.append( " and (a.exec_subtype = 1 or a.exec_subtype = 2) " );
      // This subquery leaves out ids that already have a row, which is why repeated calls add only
      // new activities.
      queryString.append( " and p.r_act_def_id not in (" );
      queryString.append( " select l.listener_act_id from " +
                         LISTENER_TABLE_NAME + " l )" );
      queryString.append( " ENABLE(ROW_BASED)" );
      qry.setDQL( queryString.toString() );
      coll = qry.execute( session, IDfQuery.DF_EXEC_QUERY );
      while ( coll.next() )
      {
        String activityId = coll.getString( "activity_id" );
        IDfPersistentObject obj = session.newObject( LISTENER_TABLE_NAME );
        obj.setString( "listener_act_id", activityId );
        obj.save();
      }
    }
    finally
    {
      if ( coll != null )
      {
        coll.close();
      }
    }
  }

  /**
   * Lists instance names other than instanceName in two passes. First come preferred instances on
   * rows they own or that have no owner; then any other owners not already listed. Preferred names
   * come first and no name appears twice. Example for caller X: rows (preferred A, active empty)
   * and (preferred B, active C) give [A, C].
   */
  public static List< String > getOtherInstances( IDfSession session, String instanceName )
      throws Exception
  {
    List< String > instancesList = new ArrayList< String >();
    IDfCollection otherPreferredInstancesColl = null;
    IDfCollection otherActiveInstancesColl = null;
    try
    {
      IDfQuery qry = new DfQuery();
      qry.setDQL( "select DISTINCT preferred_instance from " + LISTENER_TABLE_NAME + "  " +
                  "where preferred_instance <> '" +
                  instanceName + "' AND preferred_instance IS NOT NULLSTRING AND " +
                  " (preferred_instance = active_instance OR active_instance IS NULLSTRING) " );
      otherPreferredInstancesColl = qry.execute( session, IDfQuery.DF_READ_QUERY );
      while ( otherPreferredInstancesColl.next() )
      {
        instancesList.add( otherPreferredInstancesColl.getString( "preferred_instance" ) );
      }
      // The same query object gets new DQL only after the first collection has been fully read.
      // Both collections are closed in the finally block.
      qry.setDQL( "select DISTINCT active_instance from " + LISTENER_TABLE_NAME + "  " +
                  "where active_instance <> '" +
                  instanceName + "' AND active_instance IS NOT NULLSTRING" );
      otherActiveInstancesColl = qry.execute( session, IDfQuery.DF_READ_QUERY );
      while ( otherActiveInstancesColl.next() )
      {
        String activeInstance = otherActiveInstancesColl.getString( "active_instance" );
        if ( !instancesList.contains( activeInstance ) )
        {
          instancesList.add( activeInstance );
        }
      }
    }
    finally
    {
      if ( otherPreferredInstancesColl != null )
      {
        otherPreferredInstancesColl.close();
      }
      if ( otherActiveInstancesColl != null )
      {
        otherActiveInstancesColl.close();
      }
    }
    return instancesList;
  }

  public static void main( String[] args )
      throws DfException
  {
    ListenerTableUtils.addListenerEntryToTableIfNotExists( null );
  }
}
