package com.jalvetix.v4.webservice;

/**
 * Type of WSManager's dbAdapter field, which is never assigned or used.
 */
public class AlmanacSQLiteDatabaseAdapter {
}
