-- A Corona app's main script that uses the plugin: run it with the README's example command.
local library = require "plugin.library"

local function printEvent(event)
	local fields = {}
	for key, value in pairs(event) do
		fields[#fields + 1] = key .. "=" .. tostring(value)
	end
	table.sort(fields)
	print("event: " .. table.concat(fields, " "))
end

Runtime:addEventListener("system", printEvent)
Runtime:addEventListener("adsEvent", printEvent)

library.init(printEvent)
print("show: ", library.show())
print("showBanner: ", library.showBanner(0, 0, 320, 50))
print("showPoweredBy: ", library.showPoweredBy(0, 0, 320, 32))
print("showInterstitial: ", library.showInterstitial())
print("showSplashPage: ", library.showSplashPage())
print("showVideoSponsor: ", library.showVideoSponsor())
print("removeAllBanner: ", library.removeAllBanner())

print("wrong call: ", pcall(library.showBanner, 0, 0, "wide"))

library.launchConnect("example-token")
