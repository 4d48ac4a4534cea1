package com.teltario.dmlib.syncml.dm;

/**
 * Item data read from a stream instead of held as text. Item keeps a field of this type; no
 * message of this engine carries such data.
 */
public class InputStreamItem {
}
