/*
 * Stores the text of a literal for one language number within a country, matched by literalId,
 * with the version of its last change; the text column may be null.
 */
package com.welreria.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Clase donde se guardan los literales sincronizados por idioma
 *
 */
@DatabaseTable(tableName = "syncliterallanguage")
public class SyncLiteralLanguage {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    public int version;

    @DatabaseField(canBeNull = false)
    public int language;

    @DatabaseField(canBeNull = false)
    public String countryId;

    @DatabaseField(canBeNull = false)
    public String literalId;

    @DatabaseField(canBeNull = true)
    public String literal;
}
