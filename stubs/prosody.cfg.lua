-- Stand-in for the app's XMPP server (xmpp.zmessage.example, port 5222): Debian's Prosody with this config.
-- stubs/start runs it with ZMESSAGE_STUBS_RUN set to the folder of its certificate, data and log.
local run = ENV_ZMESSAGE_STUBS_RUN

run_as_root = true
data_path = run .. "/prosody-data"
log = { info = run .. "/prosody.log" }
certificates = run

modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "mam" }
modules_disabled = { "offline", "s2s" }
default_archive_policy = true

c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

VirtualHost "xmpp.zmessage.example"
    ssl = { certificate = run .. "/cert.pem", key = run .. "/key.pem" }
