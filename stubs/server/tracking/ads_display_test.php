<?xml version="1.0" encoding="utf-8"?>
<!-- Ad server stand-in: the config of test ads mode. -->
<talbezo idlinkban="1000">
	<modes>
		<mode active="true" name="vast" statsid="1" preload="streaming_only">
			<source type="url">http://cpm1.adserver.example/vast/inline.xml</source>
		</mode>
	</modes>
</talbezo>
