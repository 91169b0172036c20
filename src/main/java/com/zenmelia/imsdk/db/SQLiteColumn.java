/*
 * Holds one column's name, type and options for a table definition. It has no setters, and the
 * two-argument constructor leaves options null.
 */
package com.zenmelia.imsdk.db;

/**
 * 功能描述：数据表的列
 */
public final class SQLiteColumn {
	private String name;
	private String type;
	private String options;

	public SQLiteColumn(String name, String type) {
		this(name, type, null);
	}

	public SQLiteColumn(String name, String type, String options) {
		this.name = name;
		this.type = type;
		this.options = options;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getOptions() {
		return options;
	}
}
