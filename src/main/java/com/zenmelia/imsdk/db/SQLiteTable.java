/*
 * Holds a table name and its columns, and builds a "CREATE TABLE if not exists" statement from
 * them, so creating the table again is harmless.
 */
package com.zenmelia.imsdk.db;

/**
 * 功能描述：数据表
 *
 */
public final class SQLiteTable {
    private SQLiteColumn[] columns;
    private String name;
    
    public SQLiteTable(String name, SQLiteColumn... columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
		return name;
	}

	public SQLiteColumn[] getColumns() {
		return columns;
	}

	/**
     * Returns a query to create this table whose name is 'this.name'
     * 
     * @return string
     */
    public String getSQLToCreateTable() {
        return "CREATE TABLE if not exists `" + name + "` (" + getappendValue() + ")";
    }
    
    /**
     * Joins "name type [options]" with commas between columns only. Example: (_id, INTEGER,
     * primary key autoincrement) and (from_jid, TEXT, null) give "_id INTEGER primary key
     * autoincrement,from_jid TEXT". Null options are omitted.
     */
    public String getappendValue(){
    	StringBuilder value = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
        	value.append(columns[i].getName());
        	value.append(" ");
        	value.append(columns[i].getType());
        	if(columns[i].getOptions() != null){
        		value.append(" ");
        		value.append(columns[i].getOptions());
        	}
        	if(i < columns.length - 1){
        		value.append(",");
        	}
        }
    	return value.toString();
    }
}
