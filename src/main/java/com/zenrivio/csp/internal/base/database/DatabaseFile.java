/*
 * Maps each of three database kinds to a label and a file name; for example, REPORT gives
 * report.db.
 */
package com.zenrivio.csp.internal.base.database;

public enum DatabaseFile {

    CORE("core"),
    PP("pp"),
    REPORT("report");

    String  label;

    DatabaseFile(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getFileName() {
        return getLabel().concat(".db");
    }
}
