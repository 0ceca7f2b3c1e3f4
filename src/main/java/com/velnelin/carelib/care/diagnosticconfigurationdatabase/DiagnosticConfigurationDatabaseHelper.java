package com.velnelin.carelib.care.diagnosticconfigurationdatabase;

import com.velnelin.carelib.core.utils.internal.FileUtils;
import com.velnelin.carelib.core.utils.internal.StringUtils;

public final class DiagnosticConfigurationDatabaseHelper {

    /**
     * Gets the bundle name from the database file name.
     *
     * @param databaseName the database name.
     * @return the bundle name.
     */
    public static String getBundleNameFromDatabaseName(String databaseName) {
        // Null passes through as null, but a name with fewer than four underscore-separated fields
        // gives an empty string.
        if (databaseName == null) {
            return null;
        }

        String databaseNameWithoutExtension = FileUtils.getFileNameWithoutExtension(databaseName);

        // split drops trailing empty fields, so trailing underscores lower the field count.
        String[] bundleInfo = databaseNameWithoutExtension.split("_");

        return bundleInfo.length >= 4 ? StringUtils.join(bundleInfo, "_", 2, Math.max(4, bundleInfo.length - 2)) : "";
    }

    private DiagnosticConfigurationDatabaseHelper() {
    }
}
