package com.welreria.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The "operations" table DatabaseHelper creates (and empties when upgrading from below version
 * 15). Nothing reads or writes its rows, so it holds only its key.
 */
@DatabaseTable(tableName = "operations")
public class Operation {

    @DatabaseField(generatedId = true) public int id;

    /**
     * No-argument constructor needed by ORMLite to build objects from query results.
     */
    public Operation() {
    }
}
