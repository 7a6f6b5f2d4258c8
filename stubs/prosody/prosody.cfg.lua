-- Stand-in for the game's chat server: Debian's prosody 0.12 (+ prosody-modules) on loopback,
-- set up for the app's Smack 3.2.1 client. A template: prosody-start.sh fills in @DIR@ (the data
-- folder, $PROSODY_DIR) and writes the result there.
run_as_root = true                      -- CI runs as root; else mod_posix refuses to start
data_path   = "@DIR@/data"
pidfile     = "@DIR@/prosody.pid"
plugin_paths = { "/usr/lib/prosody/modules" }   -- prosody-modules installs mod_privacy_lists here
log = { info = "@DIR@/prosody.log"; error = "@DIR@/prosody.err"; }
admins = { }
certificates = "@DIR@/certs"            -- empty: no TLS

modules_enabled = {
  "disco"; "roster"; "saslauth"; "register"; "offline"; "ping"; "posix";
  "privacy_lists";                      -- XEP-0016 (blocking), from prosody-modules
}
modules_disabled = { "s2s" }

c2s_ports      = { 5222 }
c2s_interfaces = { "127.0.0.1" }
c2s_require_encryption       = false
allow_unencrypted_plain_auth = true     -- Smack 3.2.1 has no SCRAM: PLAIN is the common mechanism
authentication = "internal_hashed"
storage = "internal"
allow_registration = true               -- XEP-0077: the app registers the game login on first use

-- The client's service name (Chat/GSOChatProvider); contacts are <name>@chat.gameserver.example.
VirtualHost "chat.gameserver.example"

-- The app's rooms (RosterListActivity): <faction>@ and global@conference.chat.gameserver.example.
-- The app only join()s them: a room made by its first joiner is usable at once (no locking
-- until the owner configures it), and any user may make one.
Component "conference.chat.gameserver.example" "muc"
  muc_room_locking = false
  restrict_room_creation = false
