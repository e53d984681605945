// Stand-in server, part 2 (loaded by server.js): media objects, link previews, sticker packs, cloud
// rooms with the owner socket /ws/cloud, the call-media relay /ws/messages/call-media and the update
// site on updates.example.
'use strict';
const crypto = require('crypto');

module.exports = function part2(api) {
  const { route, upgrades, wss, account, HttpError, push, putObject, media, nextId, now, storeMessage, messageJson, self, authenticate, sockets } = api;
  const FREE = 50 * 1024 * 1024;
  const PREMIUM = 2 * 1024 * 1024 * 1024;
  const BASE = 'https://api.chat.example';
  const limit = (u) => (u.premium ? PREMIUM : FREE);

  // -- media objects: presign, PUT, GET (?preview=1), register as a message --------------------
  route('POST', /^\/api\/media\/presign$/, (ctx) => {
    const name = String(ctx.body.name || 'file').replace(/[^A-Za-z0-9._-]/g, '_');
    const key = `${crypto.randomBytes(8).toString('hex')}-${name}`;
    const upload = crypto.randomBytes(12).toString('hex');
    media.set(key, { bytes: Buffer.alloc(0), mime: String(ctx.body.mime || 'application/octet-stream'), owner: ctx.user.id,
      uploaded: false, upload, expires: Date.now() + 10 * 60e3, maxBytes: limit(ctx.user) });
    return { uploadUrl: `${BASE}/api/media/objects/${key}?upload=${upload}`, publicUrl: `${BASE}/api/media/objects/${key}`,
      objectKey: key, storagePool: 1, maxBytes: limit(ctx.user) };
  });
  route('PUT', /^\/api\/media\/objects\/([^/]+)$/, (ctx, key) => {
    const obj = media.get(key);
    if (!obj || obj.upload !== ctx.query.get('upload')) throw new HttpError(403, 'Ссылка на загрузку недействительна');
    if (Date.now() > obj.expires) throw new HttpError(410, 'Ссылка на загрузку истекла');
    if (ctx.raw.length > obj.maxBytes) throw new HttpError(413, 'Файл больше допустимого размера');
    Object.assign(obj, { bytes: ctx.raw, uploaded: true, upload: null, mime: ctx.headers['content-type'] || obj.mime });
    return {};
  }, { open: true });
  route('POST', /^\/api\/media\/register$/, (ctx) => {
    const b = ctx.body;
    self(ctx, String(b.fromUserId));
    const key = String(b.fileUrl || '').split('/api/media/objects/')[1]?.split('?')[0] || String(b.storedFileName || '');
    const obj = media.get(key);
    // Own uploads, pack stickers and objects already sent to this user (a forward) can be registered.
    if (!obj || !obj.uploaded || !(obj.owner === ctx.user.id || obj.owner === 'system' || obj.sharedWith?.has(ctx.user.id))) {
      throw new HttpError(404, 'Файл не загружен');
    }
    const num = (v) => Number(v) || 0;
    const m = storeMessage(ctx.user.id, String(b.toUserId), {
      text: String(b.messageText || ''), searchText: String(b.searchText || ''), kind: String(b.kind || 'file'),
      fileName: String(b.fileName || ''), fileUrl: `/api/media/objects/${key}`, size: obj.bytes.length,
      groupId: String(b.groupId || b.group_id || ''), albumCount: num(b.albumCount || b.album_count),
      imageWidth: num(b.imageWidth || b.image_width), imageHeight: num(b.imageHeight || b.image_height),
      audioDuration: num(b.audioDuration), audioWaveform: String(b.audioWaveform || ''),
      forwardedFromName: String(b.forwardedFromName || ''),
    });
    obj.sharedWith = new Set([...(obj.sharedWith || []), m.to]);
    return { message: messageJson(m, ctx.user.id) };
  });

  // -- link previews (shared store; this server fetches no pages) ------------------------------
  const previews = new Map();
  route('GET', /^\/api\/link-previews$/, (ctx) => {
    const p = previews.get(String(ctx.query.get('url') || ''));
    if (!p) throw new HttpError(404, 'Нет превью');
    return { preview: p };
  });
  route('PUT', /^\/api\/link-previews$/, (ctx) => {
    const b = ctx.body;
    if (!b.url) throw new HttpError(400, 'Нет адреса');
    previews.set(String(b.url), { title: b.title || '', siteName: b.siteName || '', displayURL: b.displayURL || '', imageBase64: b.imageBase64 || null });
    return {};
  });

  // -- sticker packs and collections ------------------------------------------------------------
  const packs = new Map();   // id -> {id, title, ownerId|null, published, stickers:[{id,url,emoji}]}
  const installed = new Map(); // userId -> Set(packId)
  const png = (rgb) => { // a 1x1 PNG of one colour, as a placeholder sticker image
    const crc = (buf) => { let c = ~0; for (const b of buf) { c ^= b; for (let k = 0; k < 8; k++) c = (c >>> 1) ^ (0xedb88320 & -(c & 1)); } return ~c >>> 0; };
    const chunk = (type, data) => { const t = Buffer.concat([Buffer.from(type), data]); const out = Buffer.alloc(8 + data.length + 4);
      out.writeUInt32BE(data.length, 0); t.copy(out, 4); out.writeUInt32BE(crc(t), 8 + data.length); return out; };
    const ihdr = Buffer.from([0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0]);
    const idat = require('zlib').deflateSync(Buffer.from([0, ...rgb]));
    return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr), chunk('IDAT', idat), chunk('IEND', Buffer.alloc(0))]);
  };
  [['Котики', [[240, 160, 60], [250, 200, 90]]], ['Сердечки', [[220, 40, 80], [250, 120, 160]]]].forEach(([title, colours], i) => {
    const id = `p${i + 1}`;
    packs.set(id, { id, title, ownerId: null, published: true, sortOrder: i,
      stickers: colours.map((c, j) => ({ id: `${id}s${j}`, url: putObject(png(c), 'image/png', 'system', `${id}-${j}.png`), emoji: '🙂' })) });
  });
  const packJson = (p, uid) => ({ id: p.id, title: p.title, iconUrl: p.stickers[0]?.url || '', sortOrder: p.sortOrder || 0,
    stickerCount: p.stickers.length, isInstalled: installed.get(uid)?.has(p.id) || false,
    isUserCollection: p.ownerId === uid, isPublished: p.published });
  const visiblePacks = (uid) => [...packs.values()].filter((p) => p.published || p.ownerId === uid);
  const pack = (id, uid) => { const p = packs.get(id); if (!p || !(p.published || p.ownerId === uid)) throw new HttpError(404, 'Набор не найден'); return p; };
  route('GET', /^\/api\/animoji\/packs$/, (ctx) => ({ packs: visiblePacks(ctx.user.id).map((p) => packJson(p, ctx.user.id)) }));
  route('GET', /^\/api\/animoji\/packs\/search$/, (ctx) => {
    const q = String(ctx.query.get('q') || '').toLowerCase();
    return { packs: visiblePacks(ctx.user.id).filter((p) => p.title.toLowerCase().includes(q)).map((p) => packJson(p, ctx.user.id)) };
  });
  route('GET', /^\/api\/animoji\/packs\/([^/]+)$/, (ctx, id) => {
    const p = pack(id, ctx.user.id);
    return { pack: packJson(p, ctx.user.id), stickers: p.stickers };
  });
  route('GET', /^\/api\/animoji\/me\/packs$/, (ctx) => ({
    packs: [...(installed.get(ctx.user.id) || [])].filter((id) => packs.has(id)).map((id) => packJson(packs.get(id), ctx.user.id)),
  }));
  route('POST', /^\/api\/animoji\/me\/packs\/([^/]+)$/, (ctx, id) => {
    pack(id, ctx.user.id);
    if (!installed.has(ctx.user.id)) installed.set(ctx.user.id, new Set());
    installed.get(ctx.user.id).add(id);
    return {};
  });
  route('DELETE', /^\/api\/animoji\/me\/packs\/([^/]+)$/, (ctx, id) => { installed.get(ctx.user.id)?.delete(id); return {}; });
  route('GET', /^\/api\/animoji\/me\/collections$/, (ctx) => ({
    packs: [...packs.values()].filter((p) => p.ownerId === ctx.user.id).map((p) => packJson(p, ctx.user.id)),
  }));
  route('DELETE', /^\/api\/animoji\/me\/collections\/([^/]+)$/, (ctx, id) => {
    const p = packs.get(id);
    if (!p || p.ownerId !== ctx.user.id) throw new HttpError(404, 'Коллекция не найдена');
    packs.delete(id);
    return {};
  });
  route('POST', /^\/api\/animoji\/me\/collections\/([^/]+)\/publish$/, (ctx, id) => {
    const p = packs.get(id);
    if (!p || p.ownerId !== ctx.user.id) throw new HttpError(404, 'Коллекция не найдена');
    p.published = true;
    return { pack: packJson(p, ctx.user.id) };
  });

  // -- cloud rooms: owner ticket, rooms, history, files, guest posts, owner socket /ws/cloud -----
  const tickets = new Map(); // ticket -> userId
  const rooms = new Map();   // id -> {id, owner, token, title, createdAt, messages:[]}
  const files = new Map();   // id -> {roomId, name, bytes}
  const owners = new Map();  // userId -> Set<ws>
  const ticketUser = (ctx) => {
    const uid = tickets.get(String(ctx.headers['x-cloud-ticket'] || ''));
    if (!uid) throw new HttpError(401, 'Сессия истекла');
    return uid;
  };
  const ownRoom = (ctx, id) => {
    const r = rooms.get(id);
    if (!r || r.owner !== ticketUser(ctx)) throw new HttpError(404, 'Комната не найдена');
    return r;
  };
  const roomJson = (r) => ({ id: r.id, url: `/c/${r.id}?t=${r.token}`, title: r.title, token: r.token, createdAt: r.createdAt });
  const toOwner = (r, frame) => { for (const ws of owners.get(r.owner) || []) if (ws.readyState === 1 && ws.ready) ws.send(JSON.stringify(frame)); };
  const addMessage = (r, sender, name, text, kind = 'text', fileId = '') => {
    const m = { id: nextId('cm'), roomId: r.id, sender, name, text, kind, fileId, createdAt: now() };
    r.messages.push(m);
    if (sender !== 'owner') toOwner(r, { type: 'message', message: m, title: r.title });
    return m;
  };
  route('POST', /^\/api\/cloud\/ticket$/, (ctx) => {
    const ticket = crypto.randomBytes(16).toString('hex');
    tickets.set(ticket, ctx.user.id);
    return { ticket };
  });
  route('POST', /^\/api\/cloud\/rooms$/, (ctx) => {
    const owner = ticketUser(ctx);
    const r = { id: nextId('r'), owner, token: crypto.randomBytes(8).toString('hex'), title: `Гость ${rooms.size + 1}`, createdAt: now(), messages: [] };
    rooms.set(r.id, r);
    return { room: roomJson(r) };
  }, { open: true });
  route('GET', /^\/api\/cloud\/rooms$/, (ctx) => {
    const owner = ticketUser(ctx);
    return { rooms: [...rooms.values()].filter((r) => r.owner === owner).map(roomJson) };
  }, { open: true });
  route('DELETE', /^\/api\/cloud\/rooms\/([^/]+)$/, (ctx, id) => {
    const r = ownRoom(ctx, id);
    rooms.delete(id);
    toOwner(r, { type: 'deleted', roomId: id });
    return {};
  }, { open: true });
  route('GET', /^\/api\/cloud\/rooms\/([^/]+)\/messages$/, (ctx, id) => {
    const r = ownRoom(ctx, id);
    return { title: r.title, messages: r.messages };
  }, { open: true });
  route('POST', /^\/api\/cloud\/rooms\/([^/]+)\/files$/, (ctx, id) => {
    const r = ownRoom(ctx, id);
    const name = String(ctx.query.get('name') || 'file');
    const fileId = nextId('f');
    files.set(fileId, { roomId: id, name, bytes: ctx.raw });
    return { message: addMessage(r, 'owner', '', name, /\.(jpe?g|png|gif|webp|heic)$/i.test(name) ? 'photo' : 'file', fileId) };
  }, { open: true });
  route('GET', /^\/api\/cloud\/files\/([^/]+)$/, (ctx, id) => {
    const f = files.get(id);
    if (!f || !rooms.has(f.roomId) || rooms.get(f.roomId).owner !== ticketUser(ctx)) throw new HttpError(404, 'Файл не найден');
    return { raw: f.bytes, type: 'application/octet-stream' };
  }, { open: true });
  // A guest (the web page of the room link) posts with the room's token.
  route('POST', /^\/api\/cloud\/rooms\/([^/]+)\/guest$/, (ctx, id) => {
    const r = rooms.get(id);
    if (!r || r.token !== String(ctx.body.token || '')) throw new HttpError(404, 'Комната не найдена');
    const text = String(ctx.body.text || '').trim();
    if (!text) throw new HttpError(400, 'Пустое сообщение');
    return { message: addMessage(r, `guest-${r.id}`, String(ctx.body.name || 'Гость'), text) };
  }, { open: true });

  upgrades['/ws/cloud'] = (req, socket, head) => wss.handleUpgrade(req, socket, head, (ws) => {
    let owner = null;
    ws.on('message', (data, binary) => {
      if (binary) return;
      let f;
      try { f = JSON.parse(data.toString('utf8')); } catch { return; }
      if (f.type === 'hello') {
        owner = tickets.get(String(f.ticket || ''));
        if (!owner || f.role !== 'owner') { ws.close(4001, 'ticket'); return; }
        if (!owners.has(owner)) owners.set(owner, new Set());
        owners.get(owner).add(ws);
        ws.ready = true;
        ws.send(JSON.stringify({ type: 'ready' }));
      } else if (owner && f.type === 'message') {
        const r = rooms.get(String(f.roomId));
        if (r && r.owner === owner && String(f.text || '').trim()) addMessage(r, 'owner', '', String(f.text));
      }
    });
    ws.on('close', () => owner && owners.get(owner)?.delete(ws));
  });

  // -- call-media relay: join -> joined, binary frames go to the other member only -------------
  const relayRooms = new Map(); // callId -> Set<ws>
  upgrades['/ws/messages/call-media'] = (req, socket, head) => {
    const url = new URL(req.url, BASE);
    try { authenticate(req.headers.authorization || `Bearer ${url.searchParams.get('token') || ''}`); } catch { socket.end('HTTP/1.1 401 Unauthorized\r\n\r\n'); return; }
    wss.handleUpgrade(req, socket, head, (ws) => {
      let room = null;
      const leave = () => { if (room) { relayRooms.get(room)?.delete(ws); if (!relayRooms.get(room)?.size) relayRooms.delete(room); room = null; } };
      ws.on('message', (data, binary) => {
        if (binary) {
          if (room) for (const peer of relayRooms.get(room) || []) if (peer !== ws && peer.readyState === 1) peer.send(data, { binary: true });
          return;
        }
        let f;
        try { f = JSON.parse(data.toString('utf8')); } catch { return; }
        if (f.type === 'join') {
          const id = String(f.callId || '');
          const members = relayRooms.get(id) || new Set();
          if (!members.has(ws) && members.size >= 2) { ws.send(JSON.stringify({ type: 'room-full', callId: id })); return; }
          leave();
          members.add(ws); relayRooms.set(id, members); room = id;
          ws.send(JSON.stringify({ type: 'joined', callId: id, members: members.size }));
        } else if (f.type === 'leave') leave();
        else if (f.type === 'ping') ws.send(JSON.stringify({ type: 'pong' }));
      });
      ws.on('close', leave);
    });
  };

  // -- update site (host updates.example) ------------------------------------------------------
  const apk = Buffer.from('stand-in update package: not a signed APK, so the app\'s signer check refuses it\n'.repeat(64));
  const uploadedAt = now();
  let listed = 'v1.2'; // the version the site lists; tests may change it
  route('GET', /^\/api\/site\/downloads$/, () => ({
    android: { available: true, version: listed, url: '/downloads/android/app-release.apk', size: apk.length, uploaded_at: uploadedAt },
  }), { open: true, host: 'updates.example' });
  route('GET', /^\/downloads\/android\/app-release\.apk$/, (ctx) => {
    const range = /^bytes=(\d+)-$/.exec(String(ctx.headers.range || ''));
    const from = range ? Math.min(Number(range[1]), apk.length) : 0;
    return { raw: apk.subarray(from), type: 'application/vnd.android.package-archive', status: range ? 206 : 200,
      headers: range ? { 'Content-Range': `bytes ${from}-${apk.length - 1}/${apk.length}` } : {} };
  }, { open: true, host: 'updates.example' });

  // Test-only (the tests start the server with STANDIN_TEST=1): the version the update site lists,
  // a private sticker collection for an account (the app has no call that makes one), and the push
  // tokens an account holds.
  const testOnly = () => { if (process.env.STANDIN_TEST !== '1') throw new HttpError(404, 'Не найдено'); };
  route('POST', /^\/api\/test\/site$/, (ctx) => { testOnly(); listed = String(ctx.body.version); return {}; }, { open: true });
  route('POST', /^\/api\/test\/collection$/, (ctx) => {
    testOnly();
    const id = nextId('u');
    packs.set(id, { id, title: String(ctx.body.title), ownerId: String(ctx.body.userId), published: false, sortOrder: 9,
      stickers: [{ id: `${id}s0`, url: putObject(png([60, 180, 120]), 'image/png', 'system', `${id}-0.png`), emoji: '🙂' }] });
    return { id };
  }, { open: true });
  route('GET', /^\/api\/test\/push-tokens$/, (ctx) => { testOnly(); return { tokens: [...ctx.user.pushTokens.keys()] }; });

  void push; void account; void sockets;
};
