/*
 * Adds two public string fields, EnrollmentType and FeatureCode, to DeviceAssociationModel.
 */
package com.renratro.android.verizon.vmsp.service;

import com.renratro.android.servicecommon.ama.service.models.DeviceAssociationModel;

public class VerizonDeviceAssociationModel extends DeviceAssociationModel
{
	public String EnrollmentType;
	public String FeatureCode;
}
