/*
 * Checked exception whose package-private constructor limits its creation to this package.
 */
package com.obvatix.digitallevel.providers;

public class AccelerometerNotAccessibleException extends Exception {

    AccelerometerNotAccessibleException(String message) {
        super(message);
    }
}
