// The page's half of the bridge, run against a fake evnoriaNative that records what the page
// sends and lets the test answer as ShellBridge does.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const source = fs.readFileSync(path.join(__dirname, '../../main/assets/mobileShell.js'), 'utf8');

function load() {
  const sent = [];
  const native = { postMessage: (text) => sent.push(JSON.parse(text)) };
  const window = { evnoriaNative: native };
  vm.runInNewContext(source.replace('{{VERSION}}', '0.3.1'), { window, btoa });
  const reply = (message) => native.onmessage({ data: JSON.stringify(message) });
  return { shell: window.evnoriaShell, sent, reply, onmessage: native.onmessage };
}

test('each call sends the message ShellBridge reads, and replies reach their handlers', () => {
  const { shell, sent, reply, onmessage } = load();
  assert.strictEqual(shell.version, '0.3.1');
  shell.voice(true, 'Room');
  shell.voice(false);
  shell.requestNotifications();
  shell.notify('Ann', 'Hi', 'chat-1', '/chat/1');
  const got = [];
  shell.onLeaveVoice(() => got.push('leave'));
  shell.onNotificationTap((route) => got.push(route));
  shell.onJoin((token) => got.push(token));
  assert.deepStrictEqual(sent, [
    { type: 'voice', active: true, roomName: 'Room' },
    { type: 'voice', active: false, roomName: '' },
    { type: 'requestNotifications' },
    { type: 'notify', title: 'Ann', body: 'Hi', tag: 'chat-1', route: '/chat/1' },
    { type: 'notificationTaps' },
    { type: 'joinLinks' },
  ]);
  reply({ type: 'leaveVoice' });
  reply({ type: 'notificationTap', route: '/chat/2' });
  reply({ type: 'join', token: 'abc' });
  onmessage({ data: '{broken' });
  assert.deepStrictEqual(got, ['leave', '/chat/2', 'abc']);
});

// Answers every save step with the given ok, as ShellBridge's saveAck.
function acking(harness, ok) {
  const { sent, reply } = harness;
  const push = sent.push.bind(sent);
  sent.push = (message) => {
    push(message);
    if (message.type !== 'saveAbort') queueMicrotask(() => reply({ type: 'saveAck', id: message.id, ok: ok(message) }));
    return sent.length;
  };
}

test('save sends the blob as base64 chunks, step by step, and ends with true', async () => {
  const harness = load();
  acking(harness, () => true);
  const bytes = Buffer.alloc(600 * 1024, 7);
  assert.strictEqual(await harness.shell.save('a.bin', 'application/octet-stream', new Blob([bytes])), true);
  const types = harness.sent.map((m) => m.type);
  assert.deepStrictEqual(types, ['saveStart', 'saveChunk', 'saveChunk', 'saveChunk', 'saveEnd']);
  const data = Buffer.concat(harness.sent.filter((m) => m.type === 'saveChunk').map((m) => Buffer.from(m.data, 'base64')));
  assert.ok(data.equals(bytes));
  assert.deepStrictEqual(harness.sent[0], { type: 'saveStart', id: 1, name: 'a.bin', mime: 'application/octet-stream' });
});

test('a false ack ends save with false and sends nothing more', async () => {
  const harness = load();
  acking(harness, (message) => message.type !== 'saveChunk');
  assert.strictEqual(await harness.shell.save('a.txt', 'text/plain', new Blob(['hello'])), false);
  assert.deepStrictEqual(harness.sent.map((m) => m.type), ['saveStart', 'saveChunk']);
});
