/*
 * Stores one synchronized literal per row, keyed by literalId within a countryId, with its
 * description, an optional literalKey and the version of its last change.
 */
package com.welreria.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 *
 * Clase donde se guardan los literales sincronizados
 *
 */
@DatabaseTable(tableName = "syncliteral")
public class SyncLiteral {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    public int version;

    @DatabaseField(canBeNull = true)
    public String description;

    @DatabaseField(canBeNull = false)
    public String literalId;

    @DatabaseField(canBeNull = false)
    public String countryId;

    @DatabaseField(canBeNull = true)
    public String literalKey;

}
