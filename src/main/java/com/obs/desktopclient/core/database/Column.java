package com.obs.desktopclient.core.database;

/**
 * Wrapper class to specify things like column name, type, required flag, and
 * default values.
 * 
 */

public class Column {
    /**
     * Enumeration of possible columns types supported by this framework
     */
    public enum Type {
        /**
         * The SQL type code is what registerTable compares against the type of an existing column,
         * so changing it for a constant makes every table that already has such a column fail
         * registration.
         */
        String(java.sql.Types.VARCHAR, "varchar(32672)"),
        Integer(java.sql.Types.INTEGER, "int"),
        Long(java.sql.Types.BIGINT, "bigint"),
        Decimal(java.sql.Types.DOUBLE, "double"),
        Timestamp(java.sql.Types.TIMESTAMP, "timestamp"),
        /**
         * Booleans are stored as SMALLINT, so an existing Boolean column reports SMALLINT from the
         * database metadata.
         */
        Boolean(java.sql.Types.SMALLINT, "smallint"),
        /**
         * Identity has the same SQL type code as Long, so registerTable cannot tell the two apart
         * in an existing table and will not reject a switch between them.
         */
        Identity(java.sql.Types.BIGINT, "bigint  generated always as identity (START WITH 1, INCREMENT BY 1)");

        private int _sqlType;
        private String _columnType;

        private Type(int sqlType, String columType) {
            _sqlType = sqlType;
            _columnType = columType;
        }

        /**
         * Appended verbatim after the column name in CREATE TABLE and ALTER TABLE ... ADD COLUMN
         * statements.
         */
        public String toSqlString() {
            return _columnType;
        }

        /**
         * Compared with the DATA_TYPE value (a java.sql.Types code) returned by the database
         * metadata.
         */
        int getSqlType() {
            return _sqlType;
        }
    }

    /**
     * Name of the database column
     */
    private String _name;

    /**
     * Type of the database column
     */
    private Type _type;

    /**
     * Flag indicating whether this column requires a value or not
     */
    private boolean _required = false;

    /**
     * Flag indicating whether this column is a primary key (or a portion of the
     * primary key if a composite primary key is required). Only used when the
     * column is created.
     */
    private boolean _primaryKey = false;

    /**
     * Default value to use if not specified.
     */
    private String _defaultValue = null;

    /**
     * Default no-arg constructor
     */
    public Column() {
    }

    /**
     * Convenience constructor. Leaves <code>false</code> for required and
     * primaryKey and <code>null</code> for the default value.
     * 
     * @param name
     *            name of the database column
     * @param type
     *            type of the database column
     */
    public Column(String name, Type type) {
        _name = name;
        _type = type;
    }

    /**
     * Constructor with all member fields required.
     * 
     * @param name
     *            name of the database column
     * @param type
     *            type of the database column
     * @param required
     *            flag indicating whether this column requires a value or not
     * @param primaryKey
     *            flag indicating whether this column is a primary key (or a
     *            portion of the primary key if a composite primary key is
     *            required). Only used when the column is created.
     * @param defaultValue
     *            Default value to use if not specified.
     */
    public Column(String name, Type type, boolean required,
                  boolean primaryKey, String defaultValue) {
        _name = name;
        _type = type;
        _required = required;
        _primaryKey = primaryKey;
        // registerTable wraps the default value in single quotes only for String columns and
        // writes it unchanged for all other types, so for those types it must be a literal the
        // database accepts as written, e.g. 0.
        _defaultValue = defaultValue;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public Type getType() {
        return _type;
    }

    public void setType(Type type) {
        _type = type;
    }

    public boolean isRequired() {
        return _required;
    }

    public void setRequired(boolean required) {
        _required = required;
    }

    public boolean isPrimaryKey() {
        return _primaryKey;
    }

    /**
     * Only takes effect when registerTable creates or adds the column; for a column that already
     * exists only the type is checked.
     */
    public void setPrimaryKey(boolean primaryKey) {
        _primaryKey = primaryKey;
    }

    public String getDefaultValue() {
        return _defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        _defaultValue = defaultValue;
    }

}
