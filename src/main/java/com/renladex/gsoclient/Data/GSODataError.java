/*
 * Enumerates the result codes carried by GSODataException, from SUCCESS at 0 through CAPTIVEPORTAL
 * at 14. Each label equals its constant's name, so fromString accepts that name in any letter
 * case, and fromId matches the number. Both lookups scan every constant and return null when none
 * fits, and fromString also returns null for a null name.
 */
package com.renladex.gsoclient.Data;

public class GSODataError {
    public static enum ERROR {
        SUCCESS(0, "SUCCESS"),
        SERVER_ERROR(1, "SERVER_ERROR"),
        UNEXPECTEDERROR(2, "UNEXPECTEDERROR"),
        NOTFOUND(3, "NOTFOUND"),
        DUPLICATE(4, "DUPLICATE"),
        OVERLAP(5, "OVERLAP"),
        OUTOFRANGE(6, "OUTOFRANGE"),
        CANTAFFORD(7, "CANTAFFORD"),
        ILLEGAL(8, "ILLEGAL"),
        CLIENTOUTOFDATE(9, "CLIENTOUTOFDATE"),
        AUTH_ERROR(10, "AUTH_ERROR"),
        MAIL_ERROR(11, "MAIL_ERROR"),
        NET_TIMEOUT(12, "NET_TIMEOUT"),
        OUTOFMEMORY(13, "OUTOFMEMORY"),
        CAPTIVEPORTAL(14, "CAPTIVEPORTAL");

        private final long id;
        private final String label;
        private ERROR(long id, String label) {
            this.id = id;
            this.label = label;
        }

        public long id() {
            return this.id;
        }

        @Override
        public String toString() {
            return this.label;
        }

        public static ERROR fromString(String aErrorName) {
            for (ERROR error : ERROR.values()) {
                if (error.toString().equalsIgnoreCase(aErrorName)) {
                    return error;
                }
            }

            return null;
        }

        /**
         * The ids are contiguous from 0 to 14, so any id outside that range returns null.
         */
        public static ERROR fromId(long aId) {
            for (ERROR error : ERROR.values()) {
                if (error.id() == aId) {
                    return error;
                }
            }

            return null;
        }
    }
}
