/*
 * Merges the four table interfaces so one type reaches all their constants.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage.interfaces;

public interface StorageInterface extends AppsTable, AccountsTable ,IconsTable,NotificationTable
{
}
