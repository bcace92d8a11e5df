-- Stand-in part of the maker's chat server: stock prosody closes a replaced session with
-- <conflict/> plus a <text/>, and Smack 3.2.1 then reports the stream error code "text"; the app
-- looks for "conflict". This drops the text on conflict.
module:hook("pre-session-close", function (event)
	local reason = event.reason;
	if type(reason) == "table" and reason.condition == "conflict" then
		event.reason = "conflict";
	end
end);
