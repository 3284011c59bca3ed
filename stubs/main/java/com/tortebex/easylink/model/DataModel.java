// Stand-in for the PAX D180 device SDK (EasyLink): the groups of tags the device holds.
package com.tortebex.easylink.model;

public class DataModel {

  public enum DataType { TRANSACTION_DATA, CONFIGURATION_DATA }
}
