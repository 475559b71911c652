/*
 * Builds two lookup maps between database file types and the table names their schema statements
 * create, and answers queries from them. Each lookup of types or tables first calls loadTables,
 * which parses the schema text under a fair lock and does nothing once the type map is filled.
 * Table names are stored lowercase, and type lists come back in enum declaration order. Two path
 * helpers derive sibling file paths tagged "prev" and "corrupt".
 */
package com.zenrivio.csp.internal.base.database;

import com.zenrivio.csp.internal.base.device.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableRegistry {

    // While the metadata is being loaded, lock down access to it
    // so that a library API call doesn't try to use half-loaded metadata.
    private static ReentrantLock lock = new ReentrantLock(true);

    // Table names by database type, taken from the schema
    static HashMap<DatabaseFile, HashMap<String, String>> tablesByType = new HashMap<>();

    // Database types by table name, taken from the schema
    static HashMap<String, HashMap<DatabaseFile, DatabaseFile>> typesByTable = new HashMap<>();

    private static String getSchemaText(DatabaseFile type) {
        String schemaText = null;
        String[] schema = null;

        // Get from database schema
        switch (type) {
            case CORE:  schema = DatabaseSchema.CORE_SCHEMA; break;
            case PP:    schema = DatabaseSchema.APPS_SCHEMA; break;
            case REPORT:schema = DatabaseSchema.EVENTS_SCHEMA; break;
            default:    break;
        }
        if (schema != null) {
            // Joined into one text so loadTables can split it again on semicolons.
            schemaText = StringUtils.joinArray(schema);
        }

        return schemaText;
    }

    private static String buildSiblingDbPath(String databasePath, String tag) {
        String suffix = tag + ".db";
        if (databasePath == null || databasePath.isEmpty()) {
            return null;
        }
        // Example: "/data/app/core.db" with tag "prev" becomes "/data/app/coreprev.db"; the tag
        // replaces everything from the last dot, and a path with no dot gives null.
        int lastDot = databasePath.lastIndexOf('.');
        if (lastDot >= 0) {
            return databasePath.substring(0, lastDot) + suffix;
        }
        return null;
    }

    public static ArrayList<DatabaseFile> getAllTypes() {
        ArrayList<DatabaseFile> list = new ArrayList<>();
        for (DatabaseFile type : DatabaseFile.values()) {
            list.add(type);
        }
        return list;
    }

    /**
     * Returns the database types whose schema defines a table
     */
    public static ArrayList<DatabaseFile> getTypesForTable(String tableName) {
        ArrayList<DatabaseFile> list = new ArrayList<>();
        // Loaded before the argument check, so the maps are filled even for an empty name.
        loadTables();

        if (tableName == null || tableName.isEmpty()) {
            return list;
        }

        // Lowercased to match the lowercase keys loadTables stores.
        tableName = tableName.toLowerCase();
        HashMap<DatabaseFile, DatabaseFile> fileTypes = typesByTable.get(tableName);
        if (fileTypes != null && !fileTypes.isEmpty()) {
            for (DatabaseFile fileType : fileTypes.keySet()) {
                list.add(fileTypes.get(fileType));
            }
        }

        // Keep the result in database type order
        if (list.size() >= 2) {
            // Enum values sort by declaration order, so the first element is the earliest-declared
            // type that defines the table.
            Collections.sort(list);
        }

        return list;
    }

    /**
     * Returns list of table names defined by a database file type
     */

    public static ArrayList<String> getTablesForType(String databaseType) {
        ArrayList<String> list = new ArrayList<>();

        loadTables();

        if (databaseType == null || databaseType.isEmpty()) {
            return list;
        }

        // Matched against each type's file name ignoring case; an unknown name yields a null type,
        // the lookup finds nothing and the list is empty.
        DatabaseFile type = findTypeByName(databaseType.toLowerCase());
        HashMap<String, String> tables = tablesByType.get(type);
        if (tables != null && !tables.isEmpty()) {
            for (String table : tables.keySet()) {
                list.add(table);
            }
        }

        return list;
    }

    private static void loadTables() {
        lock.lock();

        try {
            // A filled type map means parsing already happened; if every schema text is empty the
            // map stays empty and parsing reruns on each call.
            if (tablesByType != null && tablesByType.size() > 0) {
                return;
            }

            // Extract the table names from the schema statements: a match of "tb_<name>("
            // yields the lowercased "tb_<name>".
            for (DatabaseFile file : getAllTypes()) {
                String schemaText = getSchemaText(file);
                if (schemaText == null || schemaText.isEmpty()) {
                    continue;
                }

                // Splitting into map keys drops duplicate statements and their order, which is
                // harmless because only the table names are kept.
                HashMap<String, Boolean> statements = StringUtils.stringToBooleanMap(schemaText, ";");
                HashMap<String, String> tables = new HashMap<>();

                for (String statement : statements.keySet()) {
                    // Only the first match per statement counts. Example: "CREATE TABLE tb_Apps(id
                    // INTEGER)" matches "tb_Apps(", cut at the parenthesis and lowercased to
                    // "tb_apps"; a statement without a "tb_" name followed by a parenthesis adds
                    // nothing.
                    Pattern pattern = Pattern.compile("tb_\\S+(\\()", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(statement);

                    if (matcher.find()) {
                        String matchText = matcher.group(0);
                        if (matchText != null) {
                            matchText = matchText.substring(0, matchText.indexOf('('));
                            matchText = matchText.toLowerCase();
                            // Keyed by name, so a table named by several statements, such as an
                            // index on it, is kept once.
                            tables.put(matchText, matchText);
                        }
                    }
                }

                tablesByType.put(file, tables);

                // Build the opposite mapping
                for (String tableName : tables.keySet()) {
                    // Each type is both key and value, so it is listed once per table however
                    // often that table appears in its schema.
                    HashMap<DatabaseFile, DatabaseFile> databaseFiles = typesByTable.get(tableName);
                    if (databaseFiles == null || databaseFiles.isEmpty()) {
                        databaseFiles = new HashMap<>();
                        typesByTable.put(tableName, databaseFiles);
                        databaseFiles = typesByTable.get(tableName);
                    }
                    databaseFiles.put(file, file);

                    typesByTable.put(tableName, databaseFiles);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Return the primary database type for a specific table.
     */
    public static DatabaseFile getPrimaryType(String tableName) {
        // CORE is the result for an empty name and for a table no schema defines; otherwise the
        // earliest-declared defining type wins.
        DatabaseFile dbType = DatabaseFile.CORE;

        if (tableName == null || tableName.isEmpty()) {
            return dbType;
        }

        if (dbType == null) {
            return dbType;
        }

        ArrayList<DatabaseFile> types = getTypesForTable(tableName);
        if (types != null && !types.isEmpty()) {
            dbType = types.get(0);
        }

        return dbType;
    }

    public static String getPrevBackupPath(String databasePath) {
        return buildSiblingDbPath(databasePath, "prev");
    }

    public static String getCorruptPath(String databasePath) {
        return buildSiblingDbPath(databasePath, "corrupt");
    }

    private static DatabaseFile findTypeByName(String name) {
        for (DatabaseFile type : DatabaseFile.values()) {
            String fileName = type.getFileName();
            if (fileName != null && !fileName.isEmpty() && fileName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
