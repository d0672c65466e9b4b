// The page side of the JS bridge: LightJSBridge.call(action, params, callback) asks the app,
// which answers through LightJSBridge.callbackFromNative(callbackId, result).
var LightJSBridge = {
    seq: 0,
    callbacks: {},
    call: function (action, params, callback) {
        var id = "cb" + (++this.seq);
        this.callbacks[id] = callback;
        WellebexJSBridge.callNative(action, JSON.stringify(params || {}), id);
    },
    callbackFromNative: function (id, result) {
        var callback = this.callbacks[id];
        delete this.callbacks[id];
        if (callback) {
            callback(result);
        }
    }
};
