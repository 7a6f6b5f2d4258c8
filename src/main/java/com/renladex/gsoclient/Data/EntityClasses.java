/*
 * Numbers every kind of game entity, and the numeric id is what Entity reads and writes under the
 * "entityclass" JSON key. Both lookups scan all constants in declaration order and return null
 * when nothing matches, so callers must handle null, as Entity.peekEntityClass does by throwing.
 */
package com.renladex.gsoclient.Data;

public class EntityClasses {
    public static enum ENTITYCLASS {
        UNKNOWN(0, "UNKNOWN"),
        PLANT(1, "PLANT"),
        CHARACTER(2, "CHARACTER"),
        FACTION(3, "FACTION"),
        PLANTCLASS(4, "PLANTCLASS"),
        NOTIFICATION(5, "NOTIFICATION"),
        ACHIEVEMENT(6, "ACHIEVEMENT"),
        CHALLENGE(7, "CHALLENGE"),
        CAMPAIGN(8, "CAMPAIGN"),
        REGION(9, "REGION"),
        MESSAGE(10, "MESSAGE");

        private final long id;
        private final String label;
        private ENTITYCLASS(long id, String label) {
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

        public static ENTITYCLASS fromString(String aClassName) {
            for (ENTITYCLASS classObj : ENTITYCLASS.values()) {
                // Matching ignores case, so "plant" finds PLANT; a null name matches nothing and
                // yields null.
                if (classObj.toString().equalsIgnoreCase(aClassName)) {
                    return classObj;
                }
            }

            return null;
        }

        public static ENTITYCLASS fromId(long aClassId) {
            for (ENTITYCLASS classObj : ENTITYCLASS.values()) {
                if (classObj.id() == aClassId) {
                    return classObj;
                }
            }

            return null;
        }
    }
}
