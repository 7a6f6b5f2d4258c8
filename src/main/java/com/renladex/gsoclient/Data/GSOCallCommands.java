/*
 * Lists every server call the client can make. Each call has a numeric id, a label returned by
 * toString, five behavior flags and a message string resource. The flags record whether a call is
 * unique, carries a location, uses the player's own location, changes game state and provides an
 * update; here they are plain data, read through the accessors. fromString resolves a call by
 * label and fromId by number, and each scans all constants and returns null when none matches.
 */
package com.renladex.gsoclient.Data;

import com.renladex.gsoclient.R;

public class GSOCallCommands {
    public static enum COMMAND {
        /**
         * Ids run from 0 to 23 in declaration order, so each id equals its ordinal. The last
         * argument is a string resource id, or 0 where the call has none. usePlayerLocation is set
         * only on UPDATE, GATHER, PLANTSEED and HARVEST, all four of which also have hasLocation
         * set.
         */
        UPDATE(0, "update", true, true, true, true, true, 0),
        GATHER(1, "gather", false, true, true, true, true, 0),
        PLANTSEED(2, "plant", false, true, true, true, true, 0),
        LISTMYPLANTS(3, "listmyplants", true, true, false, false, true, 0),
        RENAMEITEM(4, "renameplant", false, true, false, true, true, 0),
        CREATECHAR(5, "createcharacter", true, false, false, false, false, R.string.datacall_createchar),
        PURCHASEPLANT(6, "purchaseplant", false, true, false, true, true, R.string.datacall_purchaseplant),
        INITIALDATA(7, "initialdata", true, false, false, false, false, 0),
        SELLPLANT(8, "sellplant", false, true, false, true, true, R.string.datacall_sellplant),
        LOGIN(9, "login", true, false, false, true, false, R.string.datacall_login),
        JOINFACTION(10, "joinfaction", true, false, false, false, false, R.string.datacall_joinfaction),
        LISTMYNOTIFICATIONS(11, "listmynotifications", true, true, false, false, true, 0),
        KILLPLANT(12, "killplant", false, true, false, true, true, 0),
        REMINDPASSWORD(13, "remindpassword", true, false, false, false, false, R.string.datacall_remindpassword),
        CHANGEEMAIL(14, "changeemail", true, false, false, false, false, R.string.datacall_updateemail),
        CHANGEPASSWORD(15, "changepassword", true, false, false, false, false, R.string.datacall_changepassword),
        ACHIEVEMENTS(16, "achievements", true, false, false, false, false, 0),
        HARVEST(17, "harvest", false, true, true, true, true, 0),
        PURCHASECREDITS(18, "purchasecredits", false, true, false, true, true, R.string.datacall_purchasecredits),
        REGIONS(19, "regions", true, true, false, true, true, 0),
        SEARCHCHAR(20, "charsearch", true, true, false, false, true, 0),
        FEEDBACK(21, "feedback", false, false, false, false, false, R.string.datacall_sendingfeedback),
        LISTMYREGIONS(22, "listmyregions", true, true, false, false, true, 0),
        RENAMEREGION(23, "renameregion", false, true, false, true, true, 0);

        private final int id;
        private final String label;
        private final int message;
        private final boolean unique;
        private final boolean hasLocation;
        private final boolean usePlayerLocation;
        private final boolean changesGameState;
        private final boolean providesUpdate;

        /**
         * Arguments arrive as id, label, unique, hasLocation, usePlayerLocation, changesGameState,
         * providesUpdate, message, which differs from the order of the field declarations, so new
         * constants must follow this parameter list. For example, LOGIN(9, "login", true, false,
         * false, true, false, ...) is unique, has no location, changes game state and provides no
         * update.
         */
        private COMMAND(int id, String label, boolean unique, boolean hasLocation, boolean usePlayerLocation, boolean changesGameState, boolean providesUpdate, int message) {
            this.id = id;
            this.label = label;
            this.message = message;
            this.unique = unique;
            this.hasLocation = hasLocation;
            this.usePlayerLocation = usePlayerLocation;
            this.changesGameState = changesGameState;
            this.providesUpdate = providesUpdate;
        }

        public int id() {
            return this.id;
        }

        @Override
        public String toString() {
            return this.label;
        }

        public int message() {
            return this.message;
        }

        public boolean hasLocation() {
            return this.hasLocation;
        }

        public boolean usePlayerLocation() {
            return this.usePlayerLocation;
        }

        public boolean changesGameState() {
            return this.changesGameState;
        }

        public boolean unique() {
            return this.unique;
        }

        public boolean providesUpdate() {
            return this.providesUpdate;
        }

        /**
         * Matches on the label, not on the constant name, and ignores case: "RenamePlant" returns
         * RENAMEITEM, while "RENAMEITEM" returns null because no label spells it, and a null name
         * also returns null.
         */
        public static COMMAND fromString(String aCommandName) {
            for (COMMAND command : COMMAND.values()) {
                if (command.toString().equalsIgnoreCase(aCommandName)) {
                    return command;
                }
            }

            return null;
        }

        public static COMMAND fromId(int aId) {
            for (COMMAND command : COMMAND.values()) {
                if (command.id() == aId) {
                    return command;
                }
            }

            return null;
        }
    }
}
