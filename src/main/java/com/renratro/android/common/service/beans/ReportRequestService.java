package com.renratro.android.common.service.beans;

/**
 * Key of the service that collects and sends the support reports asked for.
 */
public interface ReportRequestService
{
}
