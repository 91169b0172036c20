-- Config for the real XMPP server the app talks to: Debian's prosody 0.12, domain sissi.pw on 127.0.0.1:5222.
-- Started as root by stubs/servers.sh (prosody -F --config stubs/prosody.cfg.lua); STUBS_WORK = work dir.
local work = os.getenv("STUBS_WORK") or "/tmp/zenmelia-stubs"
local stubs = os.getenv("STUBS_DIR") or debug.getinfo(1, "S").source:match("^@(.+)/[^/]+$") or "."

run_as_root = true
pidfile = work .. "/prosody.pid"
data_path = work .. "/data"
certificates = work .. "/certs"
log = { info = work .. "/prosody.log", error = "*stderr" }

interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(os.getenv("STUBS_C2S_PORT")) or 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true -- Smack 3.2.1 logs in with PLAIN
authentication = "internal_hashed"
allow_registration = true
registration_allowlist = { "127.0.0.1", "::1" }
proxy65_interfaces = { "127.0.0.1" } -- port options of proxy65 are server-wide
proxy65_ports = { 5000 }

plugin_paths = { stubs }
modules_enabled = { "disco", "roster", "saslauth", "register", "offline", "vcard", "ping", "posix", "vcard_exists" }
modules_disabled = { "s2s" }

VirtualHost "sissi.pw"

Component "proxy.sissi.pw" "proxy65"
	proxy65_address = "127.0.0.1"
