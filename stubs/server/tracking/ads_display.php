<?xml version="1.0" encoding="utf-8"?>
<!-- Ad server stand-in: the config, one mode of each type; the vast mode has the first priority. -->
<talbezo idlinkban="1001">
	<global>
		<alert skip="Skip" cancel="Cancel">Are you sure you want to skip this ad?</alert>
		<alerts>
			<alert lang="fr" skip="Passer" cancel="Annuler">Voulez-vous vraiment passer cette publicité ?</alert>
		</alerts>
	</global>
	<modes>
		<mode active="true" name="vast" statsid="11" priority="1" skip="20" preload="preloaded_if_ready">
			<source type="url">http://cpm1.adserver.example/vast/inline.xml</source>
		</mode>
		<mode active="true" name="woobi" statsid="12" priority="2">
			<source type="url">http://cpm1.adserver.example/woobi/offers.xml</source>
		</mode>
		<mode active="true" name="webview" statsid="13" priority="3">
			<source type="url">http://cpm1.adserver.example/pages/webview.html</source>
		</mode>
		<mode active="true" name="mraid" statsid="14" priority="4">
			<source type="url">http://cpm1.adserver.example/mraid/creative.html</source>
		</mode>
		<mode active="true" name="external" network="vungle" statsid="15" priority="5">
			<metadata>{"idvungle":"vungle-app","orientation":"auto rotate","sound":"true"}</metadata>
		</mode>
		<mode active="true" name="external" network="flurry" statsid="16" priority="6">
			<metadata>{"idflurry":"flurry-key","flurry_ad_name":"interstitial"}</metadata>
		</mode>
		<mode active="true" name="external" network="unityads" statsid="17" priority="7">
			<metadata>{"idunity":"unity-game"}</metadata>
		</mode>
		<mode active="true" name="external" network="adcolony" statsid="18" priority="8">
			<metadata>{"idadcolony":"adcolony-app","zone":"zone-1"}</metadata>
		</mode>
		<mode active="true" name="external" network="inmobi" statsid="19" priority="9">
			<metadata>{"idinmobi":"inmobi-property"}</metadata>
		</mode>
		<mode active="true" name="external" network="vidcoin" statsid="20" priority="10">
			<metadata>{"idvidcoin":"vidcoin-game","placement":"placement-1"}</metadata>
		</mode>
	</modes>
</talbezo>
