package com.amazon.clouddrive.device.client;

/**
 * Kind of a node. The constant names are the service's wire values: they are sent as the "type"
 * form value and read back with valueOf.
 */
public enum ObjectType {
    FILE,
    FOLDER
}
