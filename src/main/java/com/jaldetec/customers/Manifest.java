/*
 * Defines one permission-name string constant, C2D_MESSAGE, inside a nested permission class.
 */
package com.jaldetec.customers;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jaldetec.customers.gcm.permission.C2D_MESSAGE";
    }
}
