// Stand-in for the app's backend, which can't be had: a small HTTPS + WebSocket server on
// 127.0.0.1:443 that keeps its own state in memory (accounts, JWT sessions, users, contacts,
// blocks, privacy, premium status, direct messages, Signal key bundles and devices, push tokens, call events) and serves
// the realtime socket /ws/messages, the cloud-room owner socket /ws/cloud and the call-media relay
// /ws/messages/call-media (part2.js adds media objects, link previews, sticker packs, cloud rooms,
// the relay and the update site; part3.js channels, stories, the activity feed and support). It
// answers for the host names the app uses (api.chat.example, updates.example, calls.relay.example);
// the JVM reaches it through a hosts file and a trust store (see README, "Stand-ins").
// Start: node stubs/server/server.js
'use strict';
const https = require('https');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const { execFileSync } = require('child_process');
const { WebSocketServer } = require('ws');

const TLS_DIR = path.join(__dirname, 'tls');
const SECRET = crypto.randomBytes(32);
const TOKEN_TTL_SEC = Number(process.env.STANDIN_TOKEN_TTL || 3600);
const FREE_MAX_BYTES = 50 * 1024 * 1024;
const PREMIUM_MAX_BYTES = 2 * 1024 * 1024 * 1024;

// -- state --------------------------------------------------------------------------------------
const users = new Map();        // id -> account
const sessions = new Map();     // sid -> userId
const messages = new Map();     // id -> message
const pins = new Map();         // conversation key -> [{messageId, owner|null}]
const readMarks = new Map();    // "reader|peer" -> last read message id
const callEvents = [];
const media = new Map();        // object key -> {bytes, mime, owner, uploaded}
const sockets = new Map();      // userId -> Set<ws>
let seq = 1000;
const nextId = (prefix = '') => prefix + String(++seq);
const now = () => new Date().toISOString();

// -- helpers ------------------------------------------------------------------------------------
class HttpError extends Error { constructor(code, message) { super(message); this.code = code; } }
const b64url = (buf) => Buffer.from(buf).toString('base64').replace(/=+$/, '').replace(/\+/g, '-').replace(/\//g, '_');
const hashPassword = (password, salt) => crypto.scryptSync(String(password), salt, 32).toString('hex');

function issueToken(userId, sid) {
  const header = b64url(JSON.stringify({ alg: 'HS256', typ: 'JWT' }));
  const iat = Math.floor(Date.now() / 1000);
  const claims = b64url(JSON.stringify({ sub: userId, sid, iat, exp: iat + TOKEN_TTL_SEC }));
  const sig = b64url(crypto.createHmac('sha256', SECRET).update(`${header}.${claims}`).digest());
  return `${header}.${claims}.${sig}`;
}

// Returns the account for a Bearer token, or throws 401. An expired token passes only for refresh.
function authenticate(header, allowExpired = false) {
  const token = String(header || '').replace(/^Bearer\s+/i, '');
  const parts = token.split('.');
  if (parts.length !== 3) throw new HttpError(401, 'Требуется вход');
  const sig = b64url(crypto.createHmac('sha256', SECRET).update(`${parts[0]}.${parts[1]}`).digest());
  if (sig !== parts[2]) throw new HttpError(401, 'Сессия недействительна');
  const claims = JSON.parse(Buffer.from(parts[1], 'base64').toString('utf8'));
  if (!allowExpired && claims.exp * 1000 < Date.now()) throw new HttpError(401, 'Сессия истекла');
  const userId = sessions.get(claims.sid);
  if (!userId || userId !== claims.sub || !users.has(userId)) throw new HttpError(401, 'Сессия завершена');
  return { user: users.get(userId), sid: claims.sid };
}

function account(id) {
  const u = users.get(id);
  if (!u) throw new HttpError(404, 'Пользователь не найден');
  return u;
}

function allows(owner, topic, viewerId) {
  if (owner.id === viewerId) return true;
  const level = owner.privacy[topic] || 'everyone';
  if (level === 'everyone') return true;
  if (level === 'contacts') return owner.contacts.has(viewerId);
  return false;
}

function userJson(u, viewerId) {
  const out = {
    id: u.id, username: u.username, login: u.login,
    avatarUrl: allows(u, 'photo', viewerId) ? u.avatarUrl : '',
    isPremium: u.premium, isContact: viewerId ? users.get(viewerId)?.contacts.has(u.id) || false : false,
    about: u.about, birthDate: u.birthDate, relationshipStatus: u.relationshipStatus,
    country: u.country, city: u.city,
    phone: allows(u, 'phone', viewerId) ? u.phone : '',
  };
  if (u.id === viewerId) out.privacy = u.privacy;
  return out;
}

const convKey = (a, b) => [a, b].sort().join('__');
const peerOf = (m, me) => (m.from === me ? m.to : m.from);
const visible = (m, me) => (m.from === me || m.to === me) && !m.deletedFor.has(me);

function reactors(m) {
  return [...m.reactions].map(([userId, reaction]) => {
    const u = users.get(userId);
    return { userId, reaction, username: u?.username || '', avatarUrl: u?.avatarUrl || '' };
  });
}

function messageJson(m, viewerId) {
  const peer = peerOf(m, viewerId);
  return {
    id: m.id, fromUserId: m.from, toUserId: m.to, text: m.text, kind: m.kind, searchText: m.searchText,
    fileName: m.fileName, fileUrl: m.fileUrl, size: m.size, groupId: m.groupId, albumCount: m.albumCount,
    imageWidth: m.imageWidth, imageHeight: m.imageHeight, audioDuration: m.audioDuration, audioWaveform: m.audioWaveform,
    forwardedFromName: m.forwardedFromName, createdAt: m.createdAt, editedAt: m.editedAt,
    readByPeer: m.from === viewerId && Number(readMarks.get(`${peer}|${viewerId}`) || 0) >= Number(m.id),
    voiceListened: m.listened, reaction: m.reactions.get(viewerId) || null, reactionReactors: reactors(m),
  };
}

function push(userId, frame) {
  const text = JSON.stringify(frame);
  for (const ws of sockets.get(userId) || []) if (ws.readyState === 1) ws.send(text);
}

function dmFrame(event, m, extra = {}) {
  for (const id of new Set([m.from, m.to])) {
    push(id, {
      event, fromUserId: m.from, toUserId: m.to, peerUserId: peerOf(m, id), messageId: m.id,
      messageCreatedAt: m.createdAt, messageKind: m.kind, messageFileName: m.fileName,
      searchText: m.searchText, text: m.text, groupId: m.groupId, albumCount: m.albumCount,
      forwardedFromName: m.forwardedFromName, ...(typeof extra === 'function' ? extra(id) : extra),
    });
  }
}

function message(id, viewerId) {
  const m = messages.get(String(id));
  if (!m || !visible(m, viewerId)) throw new HttpError(404, 'Сообщение не найдено');
  return m;
}

function storeMessage(from, to, fields) {
  const sender = account(from);
  const target = account(to);
  if (target.blocks.has(from)) throw new HttpError(403, 'Пользователь ограничил круг тех, кто может ему писать');
  const m = {
    id: nextId(), from, to, text: '', kind: 'text', searchText: '', fileName: '', fileUrl: '', size: 0,
    groupId: '', albumCount: 0, imageWidth: 0, imageHeight: 0, audioDuration: 0, audioWaveform: '',
    forwardedFromName: '', createdAt: now(), editedAt: '', listened: false,
    reactions: new Map(), deletedFor: new Set(), ...fields,
  };
  messages.set(m.id, m);
  dmFrame('dm_new', m);
  return m;
}

function pinList(me, peer) {
  return (pins.get(convKey(me, peer)) || []).filter((p) => p.owner === null || p.owner === me)
    .filter((p) => messages.has(p.messageId) && visible(messages.get(p.messageId), me))
    .map((p) => ({ messageId: p.messageId, message: messageJson(messages.get(p.messageId), me) }));
}

function pinReply(me, peer, notice) {
  push(peer, { event: 'dm_pins', peerUserId: me });
  push(me, { event: 'dm_pins', peerUserId: peer });
  return { pins: pinList(me, peer), notice: notice ? messageJson(notice, me) : null };
}

function conversations(me) {
  const last = new Map();
  for (const m of messages.values()) {
    if (!visible(m, me) || m.kind === 'pin' || m.kind === 'unpin') continue;
    const peer = peerOf(m, me);
    if (!last.has(peer) || Number(last.get(peer).id) < Number(m.id)) last.set(peer, m);
  }
  return [...last.entries()]
    .sort((a, b) => Number(b[1].id) - Number(a[1].id))
    .filter(([peer]) => users.has(peer))
    .map(([peer, m]) => {
      const seen = Number(readMarks.get(`${me}|${peer}`) || 0);
      let unreadReactions = 0;
      for (const x of messages.values()) {
        if (x.from === me && x.to === peer && x.reactions.has(peer) && x.reactedAt > seen) unreadReactions++;
      }
      return {
        ...userJson(users.get(peer), me), lastMessage: m.text, lastMessageAt: m.createdAt,
        lastMessageKind: m.kind, lastMessageFileName: m.fileName, lastMessageFromUserId: m.from,
        lastMessageForwardedFrom: m.forwardedFromName, unreadReactions,
      };
    });
}

function premiumJson(u) {
  const gate = (free) => ({ free, premium: true });
  return {
    premium: { isPremium: u.premium, premiumExpiresAt: u.premiumExpiresAt },
    limits: { freeMaxBytes: FREE_MAX_BYTES, premiumMaxBytes: PREMIUM_MAX_BYTES },
    features: {
      createChannels: gate(false), publishStories: gate(true), p2pFiles: gate(false), storyHd: gate(false),
      videoCalls: gate(true), longStories: gate(false), screenShare: gate(false), hdCalls: gate(false),
    },
  };
}

// -- routes -------------------------------------------------------------------------------------
const routes = [];
const route = (method, pattern, handler, opts = {}) => routes.push({ method, pattern, handler, ...opts });
const self = (ctx, id) => { if (id !== ctx.user.id) throw new HttpError(403, 'Нет доступа'); return ctx.user; };

function newAccount({ login, password, username, avatarBase64 }) {
  login = String(login || '').trim().toLowerCase();
  if (!/^[a-z0-9_.]{3,32}$/.test(login)) throw new HttpError(400, 'Логин: 3–32 латинские буквы, цифры, _ или .');
  if (String(password || '').length < 6) throw new HttpError(400, 'Пароль должен быть не короче 6 символов');
  if ([...users.values()].some((u) => u.login === login)) throw new HttpError(409, 'Логин занят');
  const salt = crypto.randomBytes(8).toString('hex');
  const u = {
    id: nextId('u'), login, username: String(username || login), salt, hash: hashPassword(password, salt),
    avatarUrl: '', about: '', birthDate: '', phone: '', relationshipStatus: '', country: '', city: '',
    premium: false, premiumExpiresAt: null, lastSeen: Date.now(),
    privacy: { phone: 'everyone', lastSeen: 'everyone', photo: 'everyone', calls: 'everyone', forwarding: 'everyone' },
    contacts: new Set(), blocks: new Set(), pushMuted: { peers: [], channels: [], silent: [] },
    signal: new Map(), devices: new Map(), pushTokens: new Map(),
  };
  users.set(u.id, u);
  if (avatarBase64) u.avatarUrl = putObject(Buffer.from(avatarBase64, 'base64'), 'image/jpeg', u.id, 'avatar.jpg');
  return u;
}

function putObject(bytes, mime, owner, name) {
  const key = `${crypto.randomBytes(8).toString('hex')}-${String(name || 'file').replace(/[^A-Za-z0-9._-]/g, '_')}`;
  media.set(key, { bytes, mime, owner, uploaded: true });
  return `/api/media/objects/${key}`;
}

function envelope(u) {
  const sid = crypto.randomBytes(12).toString('hex');
  sessions.set(sid, u.id);
  return { token: issueToken(u.id, sid), user: userJson(u, u.id) };
}

route('GET', /^\/api\/health$/, () => ({ ok: true }), { open: true });
route('POST', /^\/api\/auth\/register$/, (ctx) => envelope(newAccount(ctx.body)), { open: true });
route('POST', /^\/api\/auth\/login$/, (ctx) => {
  const login = String(ctx.body.login || '').trim().toLowerCase();
  const u = [...users.values()].find((x) => x.login === login);
  if (!u) throw new HttpError(404, 'Пользователь не найден');
  if (hashPassword(ctx.body.password, u.salt) !== u.hash) throw new HttpError(401, 'Неверный пароль');
  return envelope(u);
}, { open: true });
route('GET', /^\/api\/auth\/check$/, (ctx) => {
  const login = String(ctx.query.get('login') || '').trim().toLowerCase();
  return { exists: [...users.values()].some((u) => u.login === login) };
}, { open: true });
route('POST', /^\/api\/auth\/refresh$/, (ctx) => {
  const { user, sid } = authenticate(ctx.headers.authorization, true);
  return { token: issueToken(user.id, sid) };
}, { open: true });

route('POST', /^\/api\/users\/([^/]+)\/delete$/, (ctx, id) => {
  const u = self(ctx, id);
  if (hashPassword(ctx.body.password, u.salt) !== u.hash) throw new HttpError(403, 'Неверный пароль');
  users.delete(u.id);
  for (const [sid, owner] of sessions) if (owner === u.id) sessions.delete(sid);
  return {};
});
route('GET', /^\/api\/users\/search$/, (ctx) => {
  const q = String(ctx.query.get('q') || '').trim().toLowerCase().replace(/^@/, '');
  if (!q) return { users: [] };
  return {
    users: [...users.values()]
      .filter((u) => u.id !== ctx.user.id && (u.login.includes(q) || u.username.toLowerCase().includes(q)))
      .slice(0, 50).map((u) => userJson(u, ctx.user.id)),
  };
});
route('GET', /^\/api\/users\/by-login\/([^/]+)$/, (ctx, login) => {
  const u = [...users.values()].find((x) => x.login === login.toLowerCase());
  if (!u) throw new HttpError(404, 'Пользователь не найден');
  return { user: userJson(u, ctx.user.id) };
});
route('GET', /^\/api\/users\/([^/]+)$/, (ctx, id) => ({ user: userJson(account(id), ctx.user.id) }));
route('PUT', /^\/api\/users\/([^/]+)$/, (ctx, id) => {
  const u = self(ctx, id);
  const b = ctx.body;
  if (b.login !== undefined && b.login !== u.login) {
    const login = String(b.login).trim().toLowerCase();
    if ([...users.values()].some((x) => x.login === login)) throw new HttpError(409, 'Логин занят');
    u.login = login;
  }
  for (const key of ['username', 'about', 'birthDate', 'phone', 'relationshipStatus', 'country', 'city']) {
    if (b[key] !== undefined) u[key] = String(b[key]);
  }
  if (b.password) {
    if (String(b.password).length < 6) throw new HttpError(400, 'Пароль должен быть не короче 6 символов');
    u.hash = hashPassword(b.password, u.salt);
  }
  return { user: userJson(u, u.id) };
});
route('PUT', /^\/api\/users\/([^/]+)\/avatar$/, (ctx, id) => {
  const u = self(ctx, id);
  if (!ctx.raw.length) throw new HttpError(400, 'Пустое изображение');
  u.avatarUrl = putObject(ctx.raw, 'image/jpeg', u.id, 'avatar.jpg');
  return { user: userJson(u, u.id) };
});
route('PUT', /^\/api\/users\/([^/]+)\/privacy$/, (ctx, id) => {
  const u = self(ctx, id);
  for (const key of Object.keys(u.privacy)) {
    const level = ctx.body[key];
    if (level === undefined || level === '') continue;
    if (!['everyone', 'contacts', 'nobody'].includes(level)) throw new HttpError(400, 'Неизвестный уровень доступа');
    u.privacy[key] = level;
  }
  return { privacy: u.privacy };
});
route('GET', /^\/api\/users\/([^/]+)\/privacy\/([^/]+)$/, (ctx, id, topic) => ({ allowed: allows(account(id), topic, ctx.user.id) }));
route('GET', /^\/api\/users\/([^/]+)\/presence$/, (ctx, id) => {
  const u = account(id);
  if (!allows(u, 'lastSeen', ctx.user.id)) return { online: false, lastSeen: 0 };
  return { online: (sockets.get(id)?.size || 0) > 0, lastSeen: u.lastSeen };
});
route('GET', /^\/api\/users\/([^/]+)\/contacts$/, (ctx, id) => ({
  contacts: [...self(ctx, id).contacts].filter((c) => users.has(c)).map((c) => userJson(users.get(c), id)),
}));
route('POST', /^\/api\/users\/([^/]+)\/contacts\/([^/]+)$/, (ctx, id, other) => {
  if (other === id) throw new HttpError(400, 'Нельзя добавить себя');
  account(other); self(ctx, id).contacts.add(other); return {};
});
route('DELETE', /^\/api\/users\/([^/]+)\/contacts\/([^/]+)$/, (ctx, id, other) => { self(ctx, id).contacts.delete(other); return {}; });
route('POST', /^\/api\/users\/([^/]+)\/blocks\/([^/]+)$/, (ctx, id, other) => {
  account(other); self(ctx, id).blocks.add(other);
  push(other, { event: 'block_changed', userId: id, blockedMe: true });
  return {};
});
route('DELETE', /^\/api\/users\/([^/]+)\/blocks\/([^/]+)$/, (ctx, id, other) => {
  self(ctx, id).blocks.delete(other);
  push(other, { event: 'block_changed', userId: id, blockedMe: false });
  return {};
});
route('GET', /^\/api\/users\/([^/]+)\/blocks\/([^/]+)$/, (ctx, id, other) => ({
  blockedByMe: self(ctx, id).blocks.has(other), blockedMe: account(other).blocks.has(id),
}));
route('GET', /^\/api\/users\/([^/]+)\/push-muted$/, (ctx, id) => self(ctx, id).pushMuted);
route('PUT', /^\/api\/users\/([^/]+)\/push-muted$/, (ctx, id) => {
  const list = (v) => (Array.isArray(v) ? v.map(String) : []);
  self(ctx, id).pushMuted = { peers: list(ctx.body.peers), channels: list(ctx.body.channels), silent: list(ctx.body.silent) };
  return {};
});

route('GET', /^\/api\/users\/([^/]+)\/conversations$/, (ctx, id) => ({ conversations: conversations(self(ctx, id).id) }));
route('DELETE', /^\/api\/users\/([^/]+)\/conversations\/([^/]+)$/, (ctx, id, peer) => {
  self(ctx, id);
  const both = ctx.query.get('scope') === 'both';
  for (const m of messages.values()) {
    if (!((m.from === id && m.to === peer) || (m.from === peer && m.to === id))) continue;
    m.deletedFor.add(id);
    if (both) m.deletedFor.add(peer);
  }
  return {};
});
route('GET', /^\/api\/users\/([^/]+)\/conversations\/([^/]+)\/messages$/, (ctx, id, peer) => {
  self(ctx, id);
  const cursor = Number(ctx.query.get('cursor') || 0);
  const newer = ctx.query.get('direction') === 'newer';
  const limit = 50;
  let list = [...messages.values()].filter((m) => visible(m, id) && peerOf(m, id) === peer)
    .sort((a, b) => Number(b.id) - Number(a.id));
  if (cursor && newer) list = list.filter((m) => Number(m.id) > cursor).reverse();
  else if (cursor) list = list.filter((m) => Number(m.id) < cursor);
  const page = list.slice(0, limit);
  const hasMore = list.length > limit;
  return {
    messages: page.map((m) => messageJson(m, id)), hasMore,
    nextCursor: hasMore && !newer ? page[page.length - 1].id : null,
  };
});
route('POST', /^\/api\/users\/([^/]+)\/conversations\/([^/]+)\/read$/, (ctx, id, peer) => {
  self(ctx, id);
  const key = `${id}|${peer}`;
  const at = Number(ctx.body.messageId) || 0;
  if (at > Number(readMarks.get(key) || 0)) readMarks.set(key, at);
  return {};
});

route('POST', /^\/api\/messages$/, (ctx) => {
  const b = ctx.body;
  self(ctx, String(b.fromUserId));
  const m = storeMessage(ctx.user.id, String(b.toUserId), {
    text: String(b.text || ''), kind: String(b.kind || 'text'), searchText: String(b.searchText || ''),
    forwardedFromName: String(b.forwardedFromName || ''), clientId: String(b.clientId || ''),
  });
  return { message: messageJson(m, ctx.user.id) };
});
route('GET', /^\/api\/messages\/([^/]+)$/, (ctx, id) => ({ message: messageJson(message(id, ctx.user.id), ctx.user.id) }));
route('PUT', /^\/api\/messages\/([^/]+)$/, (ctx, id) => {
  const m = message(id, ctx.user.id);
  if (m.from !== ctx.user.id) throw new HttpError(403, 'Можно изменить только своё сообщение');
  m.text = String(ctx.body.text || '');
  m.searchText = String(ctx.body.searchText || '');
  m.editedAt = now();
  dmFrame('dm_edited', m);
  return { message: messageJson(m, ctx.user.id) };
});
route('DELETE', /^\/api\/messages\/([^/]+)$/, (ctx, id) => {
  const m = message(id, ctx.user.id);
  const scope = ctx.query.get('scope') || 'me';
  if (scope === 'me') { m.deletedFor.add(ctx.user.id); return {}; }
  m.deletedFor.add(m.from); m.deletedFor.add(m.to);
  for (const uid of [m.from, m.to]) push(uid, { event: 'dm_deleted', messageId: m.id, peerUserId: peerOf(m, uid) });
  return {};
});
route('PUT', /^\/api\/messages\/([^/]+)\/reaction$/, (ctx, id) => {
  const m = message(id, ctx.user.id);
  const reaction = ctx.body.reaction;
  if (reaction) { m.reactions.set(ctx.user.id, String(reaction)); m.reactedAt = Number(seq); } else m.reactions.delete(ctx.user.id);
  dmFrame('dm_reaction', m, { reaction: reaction || null, reactionReactors: reactors(m), reactionSnapshot: true });
  return { message: messageJson(m, ctx.user.id) };
});
route('POST', /^\/api\/messages\/([^/]+)\/listened$/, (ctx, id) => {
  const m = message(id, ctx.user.id);
  if (m.to === ctx.user.id && !m.listened) { m.listened = true; push(m.from, { event: 'voice_listened', messageId: m.id }); }
  return {};
});
route('POST', /^\/api\/messages\/([^/]+)\/pin$/, (ctx, id) => {
  const me = ctx.user.id;
  const m = message(id, me);
  const peer = peerOf(m, me);
  const key = convKey(me, peer);
  const list = (pins.get(key) || []).filter((p) => p.messageId !== m.id || (p.owner !== null && p.owner !== me));
  let notice = null;
  if (ctx.body.pinned) {
    list.push({ messageId: m.id, owner: ctx.body.forBoth ? null : me });
    if (ctx.body.forBoth) notice = storeMessage(me, peer, { kind: 'pin', text: m.id });
  }
  pins.set(key, list);
  return pinReply(me, peer, notice);
});
route('GET', /^\/api\/conversations\/([^/]+)\/pins$/, (ctx, peer) => ({ pins: pinList(ctx.user.id, peer) }));
route('DELETE', /^\/api\/conversations\/([^/]+)\/pins$/, (ctx, peer) => {
  const me = ctx.user.id;
  const key = convKey(me, peer);
  pins.set(key, (pins.get(key) || []).filter((p) => p.owner !== null && p.owner !== me));
  return pinReply(me, peer, null);
});

route('GET', /^\/api\/premium\/me$/, (ctx) => premiumJson(ctx.user));
route('POST', /^\/api\/premium\/redeem$/, () => { throw new HttpError(400, 'Код активации недействителен'); });
// Test-only: the tests start the server with STANDIN_TEST=1 and may set an account to premium.
route('POST', /^\/api\/test\/premium$/, (ctx) => {
  if (process.env.STANDIN_TEST !== '1') throw new HttpError(404, 'Не найдено');
  const u = account(String(ctx.body.userId));
  u.premium = !!ctx.body.premium;
  u.premiumExpiresAt = u.premium ? new Date(Date.now() + 30 * 86400e3).toISOString() : null;
  return premiumJson(u);
}, { open: true });

route('PUT', /^\/api\/signal\/keys$/, (ctx) => {
  const b = ctx.body;
  if (!b.identityKey || !b.signedPreKey) throw new HttpError(400, 'Неполный набор ключей');
  ctx.user.signal.set(Number(b.deviceId || 1), {
    deviceId: Number(b.deviceId || 1), registrationId: b.registrationId, identityKey: b.identityKey,
    signedPreKey: b.signedPreKey, oneTimePreKeys: Array.isArray(b.oneTimePreKeys) ? b.oneTimePreKeys.slice() : [],
  });
  return {};
});
route('POST', /^\/api\/signal\/devices$/, (ctx) => {
  const installId = String(ctx.body.installId || '');
  ctx.user.devices.set(installId, { deviceId: Number(ctx.body.deviceId), name: String(ctx.body.name || ''), installId,
    model: String(ctx.body.model || ''), ip: ctx.ip, country: '', sid: ctx.sid });
  return {};
});
route('GET', /^\/api\/signal\/devices$/, (ctx) => ({
  devices: [...ctx.user.devices.values()].map(({ sid, installId, ...d }) => ({ ...d, current: sid === ctx.sid })),
}));

route('POST', /^\/api\/push\/tokens$/, (ctx) => {
  const token = String(ctx.body.token || '');
  if (!token) throw new HttpError(400, 'Нет токена');
  ctx.user.pushTokens.set(token, { token, platform: String(ctx.body.platform || '') });
  return {};
});
route('DELETE', /^\/api\/push\/tokens\/([^/]+)$/, (ctx, token) => { ctx.user.pushTokens.delete(token); return {}; });
route('GET', /^\/api\/signal\/bundles\/([^/]+)$/, (ctx, id) => ({
  bundles: [...account(id).signal.values()].map((k) => ({
    deviceId: k.deviceId, registrationId: k.registrationId, identityKey: k.identityKey, signedPreKey: k.signedPreKey,
    ...(k.oneTimePreKeys.length ? { oneTimePreKey: k.oneTimePreKeys.shift() } : {}),
  })),
}));

route('POST', /^\/api\/calls\/events$/, (ctx) => {
  const b = ctx.body;
  self(ctx, String(b.fromUserId));
  account(String(b.toUserId));
  if (String(b.type) === 'offer' && !allows(users.get(String(b.toUserId)), 'calls', ctx.user.id)) {
    throw new HttpError(403, 'Пользователь запретил звонки');
  }
  const event = { ...b, id: nextId('ce'), callId: String(b.callId || ''), createdAt: now() };
  callEvents.push(event);
  push(event.toUserId, event);
  return { event };
});
route('GET', /^\/api\/calls\/events$/, (ctx) => {
  const me = ctx.user.id;
  const callId = ctx.query.get('callId');
  const peer = ctx.query.get('peerId');
  const since = ctx.query.get('since');
  return {
    events: callEvents.filter((e) => (e.toUserId === me || e.fromUserId === me)
      && (!callId || e.callId === callId)
      && (!peer || e.fromUserId === peer || e.toUserId === peer)
      && (!since || e.createdAt >= since)),
  };
});
route('POST', /^\/api\/calls\/([^/]+)\/keepalive$/, () => ({}));

route('GET', /^\/api\/media\/objects\/([^/]+)$/, (ctx, key) => {
  const obj = media.get(key);
  if (!obj || !obj.uploaded) throw new HttpError(404, 'Файл не найден');
  return { raw: obj.bytes, type: obj.mime };
}, { open: true });

// -- HTTP plumbing ------------------------------------------------------------------------------
async function handle(req, res) {
  const url = new URL(req.url, 'https://api.chat.example');
  const chunks = [];
  for await (const chunk of req) chunks.push(chunk);
  const raw = Buffer.concat(chunks);
  let status = 200;
  let payload;
  try {
    const host = String(req.headers.host || '').split(':')[0];
    const match = routes.map((r) => ({ r, m: r.method === req.method && (r.host ? r.host === host : host !== 'updates.example')
      && url.pathname.match(r.pattern) })).find((x) => x.m);
    if (!match) throw new HttpError(404, 'Не найдено');
    const ctx = { headers: req.headers, query: url.searchParams, raw, body: {}, ip: req.socket.remoteAddress || '' };
    if (raw.length && String(req.headers['content-type'] || '').includes('json')) ctx.body = JSON.parse(raw.toString('utf8'));
    if (!match.r.open) Object.assign(ctx, authenticate(req.headers.authorization));
    payload = await match.r.handler(ctx, ...match.m.slice(1).map(decodeURIComponent));
  } catch (e) {
    status = e instanceof HttpError ? e.code : 500;
    payload = { error: e instanceof HttpError ? e.message : 'Внутренняя ошибка сервера' };
    if (!(e instanceof HttpError)) console.error(e);
  }
  if (payload && payload.raw) {
    res.writeHead(payload.status || status, { 'Content-Type': payload.type || 'application/octet-stream',
      'Content-Length': payload.raw.length, ...(payload.headers || {}) });
    res.end(payload.raw);
    return;
  }
  const body = Buffer.from(JSON.stringify(payload ?? {}));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': body.length });
  res.end(body);
}

// -- websockets ---------------------------------------------------------------------------------
const wss = new WebSocketServer({ noServer: true, maxPayload: 2 * 1024 * 1024 });

function realtime(ws, user) {
  if (!sockets.has(user.id)) sockets.set(user.id, new Set());
  sockets.get(user.id).add(ws);
  ws.on('message', (data, binary) => {
    if (binary) return;
    let frame;
    try { frame = JSON.parse(data.toString('utf8')); } catch { return; }
    if (frame.type === 'ping') ws.send(JSON.stringify({ type: 'pong' }));
    else if (frame.type === 'focus') ws.focus = frame;
    else if (frame.type === 'activity' && frame.peerUserId) {
      push(String(frame.peerUserId), { event: 'peer_activity', peerUserId: user.id, activity: String(frame.activity || 'none') });
    }
  });
  ws.on('close', () => {
    sockets.get(user.id)?.delete(ws);
    user.lastSeen = Date.now();
  });
}

function deny(socket, code, text) {
  socket.write(`HTTP/1.1 ${code} ${text}\r\nConnection: close\r\nContent-Length: 0\r\n\r\n`);
  socket.destroy();
}

const upgrades = {
  '/ws/messages': (req, socket, head) => {
    let auth;
    try { auth = authenticate(req.headers.authorization); } catch { deny(socket, 401, 'Unauthorized'); return; }
    wss.handleUpgrade(req, socket, head, (ws) => realtime(ws, auth.user));
  },
};

// -- start --------------------------------------------------------------------------------------
function tls() {
  const key = path.join(TLS_DIR, 'key.pem');
  const cert = path.join(TLS_DIR, 'cert.pem');
  if (!fs.existsSync(cert)) execFileSync('bash', [path.join(__dirname, 'make-cert.sh')], { stdio: 'inherit' });
  return { key: fs.readFileSync(key), cert: fs.readFileSync(cert) };
}

const api = { route, upgrades, wss, users, account, HttpError, push, putObject, media, userJson, nextId, now, storeMessage, messageJson, self, authenticate, sockets };
require('./part2')(api);
require('./part3')(api);

const server = https.createServer(tls(), (req, res) => { handle(req, res).catch((e) => { console.error(e); res.destroy(); }); });
server.on('upgrade', (req, socket, head) => {
  const pathname = new URL(req.url, 'https://api.chat.example').pathname;
  const handler = upgrades[pathname];
  if (!handler) { deny(socket, 404, 'Not Found'); return; }
  handler(req, socket, head);
});
const host = process.env.STANDIN_HOST || '127.0.0.1';
server.listen(Number(process.env.STANDIN_PORT || 443), host, () => {
  console.log(`stand-in server listening on ${host}:${server.address().port}`);
});
