/*
 * Licence states whose ordinals are stored and read back. Inserting or reordering values changes
 * what the stored numbers mean; for example, 5 would no longer be Free.
 */
package com.telteno.ms.settings;

/**
 * Licence state of the installation. FsmsUpdateInformation reads the info.xml servicestate value
 * as an ordinal (values()[n]), so the order is fixed: with no info.xml the default "5" gives Free,
 * the state of a new install.
 */
public enum ServiceState {
    Undefined,
    Subscribed,
    Valid,
    Trial,
    Resigned,
    Free,
    Expired
}
