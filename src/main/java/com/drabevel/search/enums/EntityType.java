/*
 * Names the two kinds of data staged, matched from text case-insensitively.
 */
package com.drabevel.search.enums;

public enum EntityType {

	PERSON, 
	JOB;
	
	public static EntityType get(String type) {
		for (EntityType t : EntityType.values()) {
			if (t.name().equalsIgnoreCase(type)) {
				return t;
			}
		}
		return null;
	}
	
	
}
