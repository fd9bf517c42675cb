package com.ixsarix.activities;

import com.ixsarix.backup.DataTypes;

/**
 * Hears how backups, restores and media uploads go. The engines report through onStateChanged,
 * onProgress, showState and showProgress; each screen implements the callbacks of its kind.
 */
public interface RestoreListener {
    default void onDataStateChanged(DataTypes dataType) {
    }

    default void onProgressChanged(DataTypes dataType, int value, int max) {
    }

    default void onRestoreUpdated(DataTypes dataType) {
    }

    default void onRestoreProgress(DataTypes dataType, int progress, int max) {
    }

    default void onMenuItemUpdated(int menuItemId) {
    }

    default void onActionProgress(int actionId, int progress, int max) {
    }

    default void onDataTypeChanged(DataTypes dataType) {
    }

    default void onDataTypeProgress(DataTypes dataType, int max, int progress) {
    }

    default void onStatusChanged(int status) {
    }

    default void onItemUpdated(int mediaId) {
    }

    default void onItemProgress(int mediaId, int progress, int max) {
    }

    /** A data type's backup or restore changed state. */
    default void onStateChanged(DataTypes dataType) {
        onDataStateChanged(dataType);
        onRestoreUpdated(dataType);
        onDataTypeChanged(dataType);
    }

    /** Progress of a data type, out of max. */
    default void onProgress(DataTypes dataType, int progress, int max) {
        onProgressChanged(dataType, progress, max);
        onRestoreProgress(dataType, progress, max);
        onDataTypeProgress(dataType, max, progress);
    }

    /** A media item's upload changed state. */
    default void showState(int mediaId) {
        onItemUpdated(mediaId);
    }

    default void showProgress(int mediaId, int current, int max) {
        onItemProgress(mediaId, current, max);
    }

    default void onBackupEvent(int type, int data1, int data2) {
    }

    default void onItemRefresh(int id) {
    }
}
