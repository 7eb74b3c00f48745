/*
 * Describes one pending write to a table row, identified by id and an optional parent id, carrying
 * column values or a ready Spanner mutation. It also estimates how many mutations that write will
 * cost.
 */
package com.drabevel.search.model;

import com.drabevel.search.enums.Operation;
import com.google.cloud.spanner.Mutation;

import java.util.HashMap;
import java.util.Map;

public class DataOperation {
	private Operation operation;
	public String table;
	public String parentId;
	public String id;
	public Map<String, String> data = new HashMap<String, String>();
	public Mutation mutation;

	public DataOperation(Operation operation) {
		this.operation = operation;
	}

	public void addFieldData(String column, String value) {
		data.put(column, value);
	}

	public Operation getOperation() {
		return operation;
	}

	public int getMutationCount() {
		// An upsert costs one mutation per column, so a row with three fields counts 3.
		if (operation.equals(Operation.UPSERT)) {
			return data.size();
		} else {
			return 1; // 1 for any other operation
		}
	}

	@Override
	public String toString() {
		return "DataOperation [operation=" + operation + ", table=" + table + ", parentId=" + parentId + ", id=" + id
				+ "]";
	}
}
