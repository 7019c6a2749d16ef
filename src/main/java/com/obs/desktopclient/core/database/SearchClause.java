package com.obs.desktopclient.core.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Class to assist in the construction of search clauses.
 * 
 */

public class SearchClause {

    /**
     * Name of the column to be compared
     */
    private String _column;

    /**
     * Type of object entered as search value
     */
    private int _sqlType;

    /**
     * The search value to be utilized in retrieving a value
     */
    private Object _value;

    /**
     * Enumeration of values supporting comparisons
     */
    public enum Comparison {
        /**
         * {0} is replaced by the column name, wrapped in upper() when the comparison is
         * case-insensitive. For example, Equals on column name gives "upper(name)  = ? ".
         */
        Equals("{0}  = ? ", null, false),
        LessThan("{0}  < ? ", null, false),
        GreaterThan("{0}  > ? ", null, false),
        /**
         * The value format adds LIKE wildcards, e.g. StartsWith with "ab" binds "ab%". Any % or _
         * already in the value also act as wildcards.
         */
        StartsWith("{0} LIKE ? ", "{0}%", true),
        EndsWith("{0} LIKE ? ", "%{0}", true),
        Like("{0} LIKE ? ", "%{0}%", true);

        private String _searchFormat;
        private String _valueFormat;
        private boolean _requiresString;

        private Comparison(String searchFormat, String valueFormat, boolean requiresString) {
            _searchFormat = searchFormat;
            _valueFormat = valueFormat;
            _requiresString = requiresString;
        }

        public String getClauseSql(String column, boolean caseSensitive) {
            // When the column is wrapped in upper(), populate upper-cases the value as well, so
            // both sides are compared in the same case.
            return MessageFormat.format(_searchFormat, caseSensitive ? column : "upper(" + column + ")");
        }

        public void populate(PreparedStatement pstmt, int index, int sqlType, Object value, boolean caseSensitive)
                throws SQLException {
            if (_requiresString) {
                // The LIKE comparisons accept only VARCHAR clauses. Equals, LessThan and
                // GreaterThan bind any type.
                if (sqlType != java.sql.Types.VARCHAR) {
                    throw new SQLException("Only EQUALS comparison allowed for non-string types");
                }

                // A null value becomes the text "null", so Like with null binds "%null%".
                // Upper-casing happens before the wildcards are added.
                String stringValue = String.valueOf(value);
                if (!caseSensitive) {
                    stringValue = stringValue.toUpperCase(Locale.ENGLISH);
                }
                if (_valueFormat != null) {
                    stringValue = MessageFormat.format(_valueFormat, stringValue);
                }
                pstmt.setString(index, stringValue);
            } else {
                // the column is compared in upper case, so the value must be too
                if (!caseSensitive && value instanceof String) {
                    value = ((String) value).toUpperCase(Locale.ENGLISH);
                }
                // Non-string values, including null, are bound with the clause's SQL type.
                pstmt.setObject(index, value, sqlType);
            }
        }
    }

    /**
     * Comparison to be applied to the value in the search to find a match.
     */
    private Comparison _comparison;

    /**
     * Flag indicating whether the column values should be compared in a case
     * sensitive manner (true - default) or a case insensitive manner (false).
     */
    private boolean _caseSensitive = true;

    /**
     * Default no-arg constructor.
     */
    public SearchClause() {
    }

    /**
     * Default constructor used if only the actual search value is specified
     * 
     * @param column
     *            Name of column to query
     * @param sqlType
     *            SQL Type of column
     * @param value
     *            Value to match against
     */
    public SearchClause(String column, int sqlType, Object value) {
        _column = column;
        _sqlType = sqlType;
        _value = value;
        // Uses Equals and leaves the comparison case sensitive.
        _comparison = Comparison.Equals;
    }

    /**
     * Constructor used when a non-standard comparison is to be used.
     * 
     * @param column
     *            Name of column to query
     * @param sqlType
     *            SQL Type of column
     * @param value
     *            Value to match against
     * @param comparison
     *            type of comparison (ex=) operation to use
     */
    public SearchClause(String column, int sqlType, Object value, Comparison comparison) {
        _column = column;
        _sqlType = sqlType;
        _value = value;
        _comparison = comparison;
    }

    /**
     * Constructor used when a non-standard comparison is to be used.
     * 
     * @param column
     *            Name of column to query
     * @param sqlType
     *            SQL Type of column
     * @param value
     *            Value to match against
     * @param comparison
     *            type of comparison (ex=) operation to use
     * @param caseSensitive
     *            flag indicating whether the column values should be compared in
     *            a case sensitive mannner or not
     */
    public SearchClause(String column, int sqlType, Object value, Comparison comparison,
                        boolean caseSensitive) {
        _column = column;
        _sqlType = sqlType;
        _value = value;
        _comparison = comparison;
        _caseSensitive = caseSensitive;
    }

    public String getColumn() {
        return _column;
    }

    public void setColumn(String column) {
        _column = column;
    }

    public int getSqlType() {
        return _sqlType;
    }

    public void setSqlType(int sqlType) {
        _sqlType = sqlType;
    }

    public Object getValue() {
        return _value;
    }

    public void setValue(Object value) {
        _value = value;
    }

    public Comparison getComparison() {
        return _comparison;
    }

    public void setComparison(Comparison comparison) {
        _comparison = comparison;
    }

    public boolean isCaseSensitive() {
        return _caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this._caseSensitive = caseSensitive;
    }

}
