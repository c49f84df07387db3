// A plain VPAID creative: a colored slot that plays for two seconds.
function getVPAIDAd() {
	var listeners = {}, remaining = 2, timer = null, slot = null;
	function fire(event) { (listeners[event] || []).forEach(function(callback) { callback(); }); }
	function tick() {
		remaining--;
		if (remaining === 1) { fire('AdVideoFirstQuartile'); fire('AdVideoMidpoint'); fire('AdVideoThirdQuartile'); }
		if (remaining <= 0) { clearInterval(timer); fire('AdVideoComplete'); fire('AdStopped'); }
	}
	return {
		handshakeVersion: function() { return '2.0'; },
		initAd: function(width, height, viewMode, bitrate, creativeData, environmentVars) {
			slot = environmentVars.slot;
			slot.appendChild(document.createElement('div')).style.cssText = 'background:#6a1b9a;height:200px';
			fire('AdLoaded');
		},
		startAd: function() { fire('AdStarted'); fire('AdImpression'); fire('AdVideoStart'); },
		pauseAd: function() { clearInterval(timer); timer = null; fire('AdPaused'); },
		resumeAd: function() { if (!timer) { timer = setInterval(tick, 1000); } fire('AdPlaying'); },
		stopAd: function() { clearInterval(timer); fire('AdStopped'); },
		skipAd: function() { clearInterval(timer); fire('AdSkipped'); },
		resizeAd: function() {}, expandAd: function() {}, collapseAd: function() {},
		subscribe: function(callback, event) { (listeners[event] = listeners[event] || []).push(callback); },
		unsubscribe: function(callback, event) {},
		getAdRemainingTime: function() { return remaining; },
		getAdDuration: function() { return 2; }
	};
}
