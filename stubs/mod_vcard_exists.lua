-- Prosody module for the real server (loaded from stubs/ via plugin_paths): tells Smack 3.2.1 whether a user exists.
-- mod_vcard answers item-not-found both for a missing vCard and a missing account, which Smack turns into an
-- empty VCard. Here a vCard get for an unknown account answers an error carrying <vCard xmlns="vcard-temp"/>
-- and service-unavailable (Smack throws "service-unavailable(-1)"), an existing account without a vCard gets
-- an empty vCard result, and anything else is left to mod_vcard (same store "vcard").
local st = require "util.stanza";
local jid_split = require "util.jid".split;
local user_exists = require "core.usermanager".user_exists;
local vcards = module:open_store("vcard");

-- mod_iq fires "iq/bare/vcard-temp:vCard" (also for a get without 'to' or to oneself) before "iq-get/...",
-- and mod_vcard answers there, so hook the same event with a higher priority.
module:hook("iq/bare/vcard-temp:vCard", function(event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.type ~= "get" then return; end
	local username = stanza.attr.to and jid_split(stanza.attr.to) or origin.username;
	if not user_exists(username, module.host) then
		local reply = st.reply(stanza):tag("vCard", { xmlns = "vcard-temp" }):up();
		reply.attr.type = "error";
		origin.send(reply:tag("error", { type = "cancel" })
			:tag("service-unavailable", { xmlns = "urn:ietf:params:xml:ns:xmpp-stanzas" }));
		return true;
	elseif vcards:get(username) == nil then
		origin.send(st.reply(stanza):tag("vCard", { xmlns = "vcard-temp" }));
		return true;
	end
end, 10);
