package com.melnevik.smart.sql;

/**
 * Names of the local database.
 */
public class SqlOp {

	/** The file that holds every per-user table (sensors, peripherals, scenes, rules, ...). */
	public static final String DATABASE_NAME = "smarthome.db";
}
