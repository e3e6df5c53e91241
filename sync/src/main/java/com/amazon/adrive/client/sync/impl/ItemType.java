/*
 * Kind of a local item; LocalDBItem stores it as one boolean, true for FILE.
 */
package com.amazon.adrive.client.sync.impl;

public enum ItemType {
    FILE,
    FOLDER
}
