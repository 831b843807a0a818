// The page's half of the shell bridge, injected by the app at document start. The app installs
// window.evnoriaNative: postMessage takes a JSON string, and the app's replies arrive as
// onmessage events whose data is JSON. The page sees one object, window.evnoriaShell.
(function () {
  'use strict';
  var native = window.evnoriaNative;
  if (!native || window.evnoriaShell) return;

  // Bytes of the file in one saveChunk, before base64.
  var CHUNK = 256 * 1024;
  var handlers = { leaveVoice: [], notificationTap: [], join: [] };
  // Save id -> the resolve of the step waiting for its saveAck.
  var acks = {};
  var nextSave = 1;

  function send(message) {
    native.postMessage(JSON.stringify(message));
  }

  native.onmessage = function (event) {
    var message;
    try {
      message = JSON.parse(event.data);
    } catch (e) {
      return;
    }
    if (message.type === 'saveAck') {
      var resolve = acks[message.id];
      delete acks[message.id];
      if (resolve) resolve(message.ok === true);
      return;
    }
    var value = message.type === 'notificationTap' ? message.route : message.token;
    (handlers[message.type] || []).forEach(function (handler) {
      handler(value);
    });
  };

  // Sends one save step and resolves with its ack.
  function step(message) {
    return new Promise(function (resolve) {
      acks[message.id] = resolve;
      send(message);
    });
  }

  function base64(bytes) {
    var text = '';
    for (var i = 0; i < bytes.length; i += 0x8000) {
      text += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    }
    return btoa(text);
  }

  async function save(name, mime, blob) {
    var id = nextSave++;
    try {
      if (!(await step({ type: 'saveStart', id: id, name: name, mime: mime }))) return false;
      var bytes = new Uint8Array(await blob.arrayBuffer());
      for (var at = 0; at < bytes.length; at += CHUNK) {
        var data = base64(bytes.subarray(at, at + CHUNK));
        if (!(await step({ type: 'saveChunk', id: id, data: data }))) return false;
      }
      return await step({ type: 'saveEnd', id: id });
    } catch (e) {
      // The blob could not be read: the app drops what it has.
      send({ type: 'saveAbort', id: id });
      return false;
    }
  }

  window.evnoriaShell = Object.freeze({
    version: '{{VERSION}}',
    voice: function (active, roomName) {
      send({ type: 'voice', active: !!active, roomName: roomName || '' });
    },
    requestNotifications: function () {
      send({ type: 'requestNotifications' });
    },
    notify: function (title, body, tag, route) {
      send({ type: 'notify', title: title, body: body, tag: tag, route: route });
    },
    onLeaveVoice: function (handler) {
      handlers.leaveVoice.push(handler);
    },
    onNotificationTap: function (handler) {
      handlers.notificationTap.push(handler);
      send({ type: 'notificationTaps' });
    },
    onJoin: function (handler) {
      handlers.join.push(handler);
      send({ type: 'joinLinks' });
    },
    save: save,
  });
})();
