/*
 * Lists JDBC drivers by name and supplies each driver and its URL format.
 */
package com.seldevia.bps;

import java.sql.Driver;

public interface JDBCDriverManager {

	String[] getDriverNames();

	Driver getDriver(String driverName);

	String getConnectionUrlFormat(String driverName);
}
