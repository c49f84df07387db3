/*
 * Holds, as one string constant, an HTML page that plays a VPAID ad inside a WebView and reports
 * back to Java through a script object named Android. The page makes a hidden iframe and loads the
 * ad script from Android.jsUrl() into it. If that frame then defines getVPAIDAd, the page takes
 * the ad object, subscribes to every event in its event table, and inits and starts the ad. Later
 * the host can call the page's playAd, pauseAd and resumeAd. The getter hands the constant out
 * unchanged.
 */
package com.talbezo.library.vast.vpaid;

/**
 * This class stores vpaid html
 */
public class VPaidHtmlHelper {

    /**
     * On AdLoaded the page waits 500 ms before calling Android.adReady(), and an AdError inside
     * that window cancels the timeout and calls Android.noAd(). The first AdVideoStart pauses the
     * ad so that playAd() can resume it later, and it starts a 1-second timer that sends the
     * remaining time to javaHandleEvent. AdVideoComplete, AdStopped and AdSkipped stop that timer.
     * Event arguments come from getters built from the names in the event table; for example,
     * 'adRemainingTime' becomes getAdRemainingTime(), and its result is turned into a string.
     * initAd passes a 300x300 'normal' size, empty creative data, and videoSlotCanAutoPlay set to
     * false.
     */
    private static final String VPAID_HTML = "<!--\n" +
            "    @author : Alex\n" +
            "    @date : 11/05/1015\n" +
            "\n" +
            "    This file is not used at runtime. Just added to project for developpement purpose.\n" +
            "    As sdk is a library we can't add it to project assets.\n" +
            "    Edit it and copy content to VPaidHtmlHelper.\n" +
            "\n" +
            "-->\n" +
            "\n" +
            "<html>\n" +
            "\n" +
            "<head>\n" +
            "    <title>Ad</title>\n" +
            "    <meta name=\"viewport\" content=\"width=device-width, height=device-height , user-scalable=no\">\n" +
            "</head>\n" +
            "<body>\n" +
            "<div id=\"slot\">\n" +
            "    <video id=\"videoSlot\"></video>\n" +
            "</div>\n" +
            "<style type=\"text/css\">\n" +
            "body {\n" +
            "    background-color: #000000\n" +
            "}\n" +
            "#videoSlot\n" +
            "{\n" +
            "    \n" +
            "    \n" +
            "    \n" +
            "    width: 100%;\n" +
            "    \n" +
            "    /* don't use height : 100%  it makes it fail*/\n" +
            "}\n" +
            "</style>\n" +
            "<script>\n" +
            "            var i, loaderElement, playerElement, playerFrame, AdLoader, vpaidMethods, vpaidEvents, playerUnlocked, vpaidStarted, remainingTimeTimer;\n" +
            "            var adReadyDelayed ;\n" +
            "            vpaidMethods = ['handshakeVersion', 'initAd', 'resizeAd', 'startAd', 'stopAd', 'pauseAd', 'resumeAd', 'expandAd', 'collapseAd', 'skipAd'];\n" +
            "            vpaidEvents = {\n" +
            "                AdLoaded: [],\n" +
            "                AdStarted: [],\n" +
            "                AdStopped: [],\n" +
            "                AdSkipped: [],\n" +
            "                AdSkippableStateChange: ['adSkippableState'],\n" +
            "                AdSizeChange: ['adWidth', 'adHeight'],\n" +
            "                AdLinearChange: ['adLinear'],\n" +
            "                AdDurationChange: ['adDuration', 'adRemainingTime'],\n" +
            "                AdExpandedChange: ['adExpanded'],\n" +
            "                AdRemainingTimeChange: ['adRemainingTime'],\n" +
            "                AdVolumeChange: ['adVolume'],\n" +
            "                AdImpression: [],\n" +
            "                AdVideoStart: [],\n" +
            "                AdVideoFirstQuartile: [],\n" +
            "                AdVideoMidpoint: [],\n" +
            "                AdVideoThirdQuartile: [],\n" +
            "                AdVideoComplete: [],\n" +
            "                AdClickThru: [],\n" +
            "                AdInteraction: [],\n" +
            "                AdUserAcceptInvitation: [],\n" +
            "                AdUserMinimize: [],\n" +
            "                AdUserClose: [],\n" +
            "                AdPaused: [],\n" +
            "                AdPlaying: [],\n" +
            "                AdLog: [],\n" +
            "                AdError: []\n" +
            "            };\n" +
            "            playerFrame = document.getElementById('slot');\n" +
            "\n" +
            "            function handleEvent(event, args) {\n" +
            "                Android.sdklog('event ' + event);\n" +
            "                Android.javaHandleEvent(event + '', args);\n" +
            "                var data = \"\";\n" +
            "                \n" +
            "                switch (event) {\n" +
            "                    case \"AdLoaded\":\n" +
            "                        /* just a little delay to be sure an error does not occur right after */\n" +
            "                        adReadyDelayed = setTimeout(function(){Android.adReady(); Android.sdklog('adReadyDelayed triggered')},500);\n" +
            "\n" +
            "                        break;\n" +
            "                    case 'AdStarted':\n" +
            "                    \n" +
            "                        break;\n" +
            "                    case 'AdVideoStart':\n" +
            "                        remainingTimeTimer = setInterval(function(){ Android.javaHandleEvent( 'AdRemainingTimeChange', [AdLoader['getAdRemainingTime']()+ '']  ); }, 1000);\n" +
            "                        if (!vpaidStarted) {\n" +
            "                            vpaidStarted = true;\n" +
            "                            AdLoader.pauseAd();\n" +
            "                        }\n" +
            "                        break;\n" +
            "                    case \"AdVideoComplete\":\n" +
            "                        clearInterval(remainingTimeTimer);\n" +
            "                        Android.adFinished();\n" +
            "                        break;\n" +
            "                    case \"AdStopped\" :\n" +
            "                    case \"AdSkipped\" :\n" +
            "                        clearInterval(remainingTimeTimer);\n" +
            "                        break;\n" +
            "                    case \"AdError\":\n" +
            "                        /* clear tiemout if an error occcured */\n" +
            "                        clearTimeout(adReadyDelayed);\n" +
            "                        Android.sdklog( 'Aderror clearing timeout' );\n" +
            "                        Android.noAd();\n" +
            "                        break;\n" +
            "                }\n" +
            "            }\n" +
            "\n" +
            "            function initAd() {\n" +
            "                var environmentVars = {};\n" +
            "                playerElement = document.getElementById('videoSlot');\n" +
            "                environmentVars.slot = playerFrame;\n" +
            "                environmentVars.videoSlot = playerElement;\n" +
            "                environmentVars.videoSlotCanAutoPlay = false;\n" +
            "                environmentVars.videoSlot.play();\n" +
            "                AdLoader.initAd(300, 300, 'normal', \"\", \"\", environmentVars);\n" +
            "                if (!playerUnlocked) {\n" +
            "                    playerUnlocked = true;\n" +
            "                    playerElement.play();\n" +
            "                    playerElement.pause();\n" +
            "                }\n" +
            "                AdLoader.startAd();\n" +
            "            }\n" +
            "\n" +
            "            function subscribeEvent(event) {\n" +
            "                AdLoader.subscribe(function() {\n" +
            "                    \n" +
            "                    \n" +
            "                    var i, getter, args = [];                  \n" +
            "                    for (i = 0; i < vpaidEvents[event].length; i++) {\n" +
            "                        getter = 'get' + vpaidEvents[event][i].charAt(0).toUpperCase() + vpaidEvents[event][i].slice(1);                                              \n" +
            "                        args[i] = AdLoader[getter]() + '';\n" +
            "                    }                \n" +
            "                    \n" +
            "                    handleEvent(event, args);\n" +
            "                    \n" +
            "                }, event);\n" +
            "            }\n" +
            "            /**\n" +
            "            * Normally called when webview is shown to user\n" +
            "            **/\n" +
            "            function playAd() {\n" +
            "                Android.sdklog('playAd');\n" +
            "                if (AdLoader != undefined) {\n" +
            "                    AdLoader.resumeAd();\n" +
            "                    var slot = document.getElementById('slot');\n" +
            "                    var clickTarget = slot.getElementsByTagName('div')[0];\n" +
            "                    if (clickTarget != undefined) {\n" +
            "                        clickTarget.click();\n" +
            "                    }\n" +
            "                } else {\n" +
            "                    Android.noAd();\n" +
            "                }\n" +
            "            }\n" +
            "\n" +
            "            /**\n" +
            "            * Normally called when video should be paused \n" +
            "            * for instance when ad activity is paued\n" +
            "            **/\n" +
            "            function pauseAd(){\n" +
            "                Android.sdklog('pauseAd');\n" +
            "                AdLoader.pauseAd();\n" +
            "                \n" +
            "            }\n" +
            "\n" +
            "            /**\n" +
            "            * Normally called when video should be resumed\n" +
            "            * that implies it should have been paused \n" +
            "            * for instance when ad activity is resumed\n" +
            "            **/\n" +
            "            function resumeAd(){\n" +
            "                Android.sdklog('resumeAd');\n" +
            "                AdLoader.resumeAd();\n" +
            "                \n" +
            "            }\n" +
            "\n" +
            "            function init() {\n" +
            "                var i, VPAID, onFrameLoad;\n" +
            "                vpaidStarted = false;\n" +
            "                playerElement = undefined;\n" +
            "                if (loaderElement) {\n" +
            "                    document.body.removeChild(loaderElement);\n" +
            "                    loaderElement = undefined;\n" +
            "                    VPAIDObject = undefined;\n" +
            "                }\n" +
            "                loaderElement = document.createElement('iframe');\n" +
            "                loaderElement.style.display = 'none';\n" +
            "                onFrameLoad = function() {\n" +
            "                    var i, onVPAIDLoad;\n" +
            "                    try {\n" +
            "                        VPAID = loaderElement.contentWindow.document.createElement('script');\n" +
            "                        VPAID.src = Android.jsUrl();\n" +
            "                        onVPAIDLoad = function() {\n" +
            "                            if (typeof loaderElement.contentWindow.getVPAIDAd === 'function') {\n" +
            "                                AdLoader = loaderElement.contentWindow.getVPAIDAd();\n" +
            "                                for (i in vpaidEvents) {\n" +
            "                                    if (vpaidEvents.hasOwnProperty(i)) {\n" +
            "                                        subscribeEvent(i);\n" +
            "                                    }\n" +
            "                                }\n" +
            "                                initAd();\n" +
            "                            }\n" +
            "                        };\n" +
            "                        if (VPAID.readyState) {\n" +
            "                            VPAID.onreadystatechange = function() {\n" +
            "                                if (this.readyState === 'loaded' || this.readyState === 'complete') {\n" +
            "                                    onVPAIDLoad();\n" +
            "                                }\n" +
            "                            };\n" +
            "                        } else {\n" +
            "                            VPAID.onload = function() {\n" +
            "                                onVPAIDLoad();\n" +
            "                            };\n" +
            "                        }\n" +
            "                        loaderElement.contentWindow.document.body.appendChild(VPAID);\n" +
            "                    } catch (error) {\n" +
            "                        Android.noAd();\n" +
            "                    }\n" +
            "                };\n" +
            "                loaderElement.onload = function() {\n" +
            "                    onFrameLoad();\n" +
            "                };\n" +
            "                if (typeof loaderElement.onload !== 'function') {\n" +
            "                    loaderElement.onreadystatechange = function() {\n" +
            "                        if (this.readyState === 'loaded' || this.readyState === 'complete') {\n" +
            "                            onFrameLoad();\n" +
            "                        }\n" +
            "                    };\n" +
            "                }\n" +
            "                document.body.appendChild(loaderElement);\n" +
            "            }\n" +
            "            init();\n" +
            "\n" +
            "        </script>\n" +
            "</body>\n" +
            "\n" +
            "</html>\n";

    /**
     * The page calls Android.sdklog, javaHandleEvent, adReady, adFinished, noAd and jsUrl, so
     * whatever loads it must expose an object with those methods under that name. playAd resumes
     * the ad and clicks the first div inside the slot if there is one. If the ad object was never
     * set, it calls Android.noAd() instead.
     */
    public static String getVpaidHtml() {
        // Every call returns the same string instance.
        return VPAID_HTML;
    }

}
