package com.renratro.android.common.service.beans;

/**
 * Key of the storage service that the boot starts when storage may be read.
 */
public interface StorageService
{
}
