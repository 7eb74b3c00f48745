/*
 * Lists the two change kinds, upsert and delete, as constants.
 */
package com.drabevel.search.enums;

public enum Operation {
	UPSERT,
	DELETE
}
